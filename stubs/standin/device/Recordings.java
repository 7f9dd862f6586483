/*
 * The hub's event and camera-recording store in the device stand-in (see DeviceStandIn): accessory events
 * (sensor readings), recordings linked to them with a snapshot each, bookmarks, the readings' aggregation
 * by interval and the accessory update interval, answered as the JSON replies of the accessory commands.
 */
package standin.device;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Recordings {

    static final class Event {
        long id;
        String accessoryUid;
        String srvType;
        String charType;
        String value;
        long timestamp;
        boolean bookmark;
    }

    static final class Recording {
        long id;
        long timestamp;
        int lengthMs;
        boolean bookmark;
        List<Long> events = new ArrayList<Long>();
        File video;
        byte[] snapshot;
    }

    private final DeviceStandIn device;
    private final List<Event> events = new ArrayList<Event>();
    private final List<Recording> recordings = new ArrayList<Recording>();
    private long nextEventId = 1;
    private long nextRecordingId = 1;
    private int updateInterval = 60000;

    Recordings(DeviceStandIn device) {
        this.device = device;
    }

    synchronized long addEvent(String accessoryUid, String srvType, String charType, String value, long timestamp) {
        Event e = new Event();
        e.id = nextEventId++;
        e.accessoryUid = accessoryUid;
        e.srvType = srvType;
        e.charType = charType;
        e.value = value;
        e.timestamp = timestamp;
        events.add(e);
        return e.id;
    }

    long addRecording(File video, long timestamp, int lengthMs, long... eventIds) throws IOException {
        if (video == null || !video.isFile()) {
            throw new IOException("no video file " + video);
        }
        byte[] snapshot = Images.snapshot(timestamp);
        synchronized (this) {
            Recording r = new Recording();
            r.id = nextRecordingId++;
            r.timestamp = timestamp;
            r.lengthMs = lengthMs;
            r.video = video;
            r.snapshot = snapshot;
            for (long id : eventIds) {
                r.events.add(id);
            }
            recordings.add(r);
            return r.id;
        }
    }

    synchronized Recording find(long id) {
        for (Recording r : recordings) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    /** Answers accessory/video_recording and accessory/accessory_event from the JSON request body. */
    synchronized String handle(String sub, String body) throws DeviceHttp.Status {
        JsonObject req;
        try {
            req = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DeviceHttp.Status(400, null);
        }
        String method = req.has("method") ? req.get("method").getAsString() : "";
        JsonObject reply = new JsonObject();
        if ("video_recording".equals(sub) && method.equals("get") && req.has("id_array")) {
            boolean full = req.has("associated_events_type")
                    && req.get("associated_events_type").getAsString().equals("full");
            JsonArray list = new JsonArray();
            for (long id : ids(req)) {
                Recording r = find(id);
                if (r != null) {
                    list.add(toJson(r, full));
                }
            }
            reply.addProperty("result", "ok");
            reply.add("video_recordings", list);
        } else if ("video_recording".equals(sub) && method.equals("get")) {
            long start = req.get("time_start").getAsLong();
            long end = req.get("time_end").getAsLong();
            final boolean asc = req.has("order") && req.get("order").getAsString().equals("asc");
            int limit = req.has("limit") ? req.get("limit").getAsInt() : 0;
            List<Recording> found = new ArrayList<Recording>();
            for (Recording r : recordings) {
                if (r.timestamp >= start && r.timestamp <= end) {
                    found.add(r);
                }
            }
            Collections.sort(found, new Comparator<Recording>() {
                @Override
                public int compare(Recording a, Recording b) {
                    return asc ? Long.compare(a.timestamp, b.timestamp) : Long.compare(b.timestamp, a.timestamp);
                }
            });
            JsonArray list = new JsonArray();
            for (int i = 0; i < found.size() && (limit <= 0 || i < limit); i++) {
                list.add(toJson(found.get(i), false));
            }
            reply.addProperty("result", "ok");
            reply.add("video_recordings", list);
        } else if ("video_recording".equals(sub) && method.equals("bookmark")) {
            boolean value = req.get("value").getAsBoolean();
            List<Recording> marked = new ArrayList<Recording>();
            for (long id : ids(req)) {
                Recording r = find(id);
                if (r == null) {
                    reply.addProperty("result", "failed");
                    return reply.toString();
                }
                marked.add(r);
            }
            for (Recording r : marked) {
                r.bookmark = value;
            }
            reply.addProperty("result", "ok");
        } else if ("accessory_event".equals(sub) && method.equals("get")) {
            List<Event> found = new ArrayList<Event>();
            for (long id : ids(req)) {
                Event e = event(id);
                if (e != null) {
                    found.add(e);
                }
            }
            final boolean asc = req.has("order") && req.get("order").getAsString().equals("asc");
            Collections.sort(found, new Comparator<Event>() {
                @Override
                public int compare(Event a, Event b) {
                    return asc ? Long.compare(a.timestamp, b.timestamp) : Long.compare(b.timestamp, a.timestamp);
                }
            });
            JsonArray list = new JsonArray();
            for (Event e : found) {
                list.add(toJson(e));
            }
            reply.addProperty("result", "ok");
            reply.add("accessory_events", list);
        } else if ("accessory_event".equals(sub) && method.equals("aggregate")) {
            aggregate(req, reply);
        } else if ("accessory_event".equals(sub) && method.equals("update_interval")) {
            if (req.has("update_interval")) {
                int n = req.get("update_interval").getAsInt();
                if (n < 10000 || n > 30 * 60000) {
                    reply.addProperty("result", "failed");
                    return reply.toString();
                }
                updateInterval = n;
            }
            reply.addProperty("result", "ok");
            reply.addProperty("update_interval", updateInterval);
        } else {
            throw new DeviceHttp.Status(400, null);
        }
        return reply.toString();
    }

    /** Average, lowest and highest reading per interval from time_start, for buckets holding readings. */
    private void aggregate(JsonObject req, JsonObject reply) {
        String accessory = req.get("accessory_id").getAsString();
        String srvType = req.get("srv_type").getAsString();
        String charType = req.get("char_type").getAsString();
        long start = req.get("time_start").getAsLong();
        long end = req.get("time_end").getAsLong();
        long interval = req.get("interval").getAsLong();
        if (interval <= 0) {
            reply.addProperty("result", "failed");
            return;
        }
        Map<Long, double[]> buckets = new TreeMap<Long, double[]>(); // sum, count, min, max
        for (Event e : events) {
            if (!e.accessoryUid.equals(accessory) || !e.srvType.equalsIgnoreCase(srvType)
                    || !e.charType.equalsIgnoreCase(charType) || e.timestamp < start || e.timestamp > end) {
                continue;
            }
            double v;
            try {
                v = Double.parseDouble(e.value);
            } catch (NumberFormatException ex) {
                continue;
            }
            long bucket = (e.timestamp - start) / interval;
            double[] b = buckets.get(bucket);
            if (b == null) {
                buckets.put(bucket, new double[] {v, 1, v, v});
            } else {
                b[0] += v;
                b[1] += 1;
                b[2] = Math.min(b[2], v);
                b[3] = Math.max(b[3], v);
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, double[]> entry : buckets.entrySet()) {
            double[] b = entry.getValue();
            JsonObject o = new JsonObject();
            o.addProperty("time", start + entry.getKey() * interval);
            o.addProperty("avg", b[0] / b[1]);
            o.addProperty("min", b[2]);
            o.addProperty("max", b[3]);
            list.add(o);
        }
        reply.addProperty("result", "ok");
        reply.add("aggregation_result", list);
    }

    private Event event(long id) {
        for (Event e : events) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }

    private static List<Long> ids(JsonObject req) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonElement id : req.getAsJsonArray("id_array")) {
            if (!id.isJsonNull()) {
                ids.add(id.getAsLong());
            }
        }
        return ids;
    }

    private JsonObject toJson(Recording r, boolean full) {
        String name = r.video.getName();
        String ext = name.lastIndexOf('.') < 0 ? "mp4" : name.substring(name.lastIndexOf('.') + 1);
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("event_id", r.events.isEmpty() ? 0 : r.events.get(0));
        o.addProperty("url", DeviceHttp.RECORDINGS + "video." + ext + "?id=" + r.id);
        o.addProperty("thumbnail", DeviceHttp.RECORDINGS + "snapshot.jpg?id=" + r.id);
        o.addProperty("size", r.video.length());
        o.addProperty("length", r.lengthMs);
        o.addProperty("timestamp", r.timestamp);
        o.addProperty("bookmark", r.bookmark);
        JsonArray associated = new JsonArray();
        JsonArray detail = new JsonArray();
        for (long id : r.events) {
            associated.add(id);
            Event e = event(id);
            if (e != null) {
                detail.add(toJson(e));
            }
        }
        o.add("associated_events", associated);
        if (full) {
            o.add("detail_associated_events", detail);
        }
        return o;
    }

    private JsonObject toJson(Event e) {
        JsonObject o = new JsonObject();
        o.addProperty("id", e.id);
        o.addProperty("accessory_uid", e.accessoryUid);
        o.addProperty("gateway_uid", device.uuid());
        o.addProperty("srv_type", e.srvType);
        o.addProperty("char_type", e.charType);
        o.addProperty("value", e.value);
        o.addProperty("timestamp", e.timestamp);
        o.addProperty("bookmark", e.bookmark);
        return o;
    }
}

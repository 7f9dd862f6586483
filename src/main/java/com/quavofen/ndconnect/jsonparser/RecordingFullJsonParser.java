/*
 * Parses recordings together with the full details of their associated accessory events. Each
 * element of "video_recordings" becomes a RecordingVideoFull wrapping a RecordingVideo. Its
 * "detail_associated_events" objects are turned into AccessoryEvent instances and added through
 * addAccessoryEvent, so the ID list and the detail list stay in step. The method starts from an
 * empty list, so it returns an empty list rather than null when result is not "ok". A
 * JSONException keeps the recordings completed before the failing one. The stream is closed in
 * every case.
 */
package com.quavofen.ndconnect.jsonparser;

import com.quavofen.ndconnect.util.NdLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the nested RecordingVideo type is reused from the parent class. Its parse method is
 * replaced entirely.
 */
public class RecordingFullJsonParser extends RecordingListJsonParser {

    private final String TAG = "RecordingFullJsonParser";



    @Override
    public <T> T parse(InputStream is) throws IOException {
        List<RecordingVideoFull> videoList = new ArrayList<RecordingVideoFull>();
        StringBuilder builder = new StringBuilder(1024 * 8);
        String line;

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is));

            // Read Server Response
            while ((line = reader.readLine()) != null) {
                // Append server response in string
                builder.append(line);
            }

            NdLog.logDebug(TAG, "RecordingFullJsonParser::parse(): " + builder.toString());

            try {
                JSONObject jResponse = new JSONObject(builder.toString());
                String result = jResponse.optString("result");

                if (result != null && result.equals("ok")) {
                    videoList = new ArrayList<RecordingVideoFull>();
                    JSONArray video_recordings = jResponse
                            .optJSONArray("video_recordings");

                    for (int i = 0; video_recordings != null && i < video_recordings.length(); i++) {
                        JSONObject video_obj = video_recordings.getJSONObject(i);
                        // The local row ID is fixed at -1 and "id" is optional (default 0). All
                        // other fields are required, and a missing one aborts the remaining
                        // recordings.
                        RecordingVideoFull video = new RecordingVideoFull(-1, video_obj
                                .optLong("id"), video_obj.getLong("event_id"), video_obj
                                .getString("url"), video_obj.getString("thumbnail"),
                                video_obj.getInt("size"), video_obj.getInt("length"),
                                video_obj.getLong("timestamp"), video_obj
                                .getBoolean("bookmark"));

                        JSONArray associated_events = video_obj.optJSONArray("detail_associated_events");

                        // When details are absent the recording is still added, with empty ID and
                        // detail lists.
                        if (associated_events != null) {
                            NdLog.logDebug(TAG, "associated size=" + associated_events.length());
                            for (int j = 0; j < associated_events.length(); j++) {
                                JSONObject event_obj = associated_events.getJSONObject(j);
                                AccessoryEventJsonParser.AccessoryEvent accessoryEvent = new AccessoryEventJsonParser.AccessoryEvent(event_obj
                                        .getLong("id"), event_obj.getString("accessory_uid"), event_obj
                                        .getString("gateway_uid"), event_obj.getString("srv_type"),
                                        event_obj.getString("char_type"), event_obj.getString("value"),
                                        event_obj.getLong("timestamp"), event_obj
                                        .getBoolean("bookmark"));
                                video.addAccessoryEvent(accessoryEvent);

                                NdLog.logDebug("Debug", "Detail: " + accessoryEvent.event_id + ", " + accessoryEvent.msg_value);
                            }
                        } else {
                            NdLog.logDebug(TAG, "RecordingListJsonParser::parse(), " + video_obj.toString());
                        }

                        // The video is added only after all its details are read, so a failing
                        // detail drops that recording entirely.
                        videoList.add(video);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } finally {
            is.close();
        }

        return (T) videoList;
    }

    /**
     * Pairs a RecordingVideo with the full AccessoryEvent objects whose IDs it lists in
     * associated_events.
     */
    public static class RecordingVideoFull {
            public RecordingListJsonParser.RecordingVideo video;

            public List<AccessoryEventJsonParser.AccessoryEvent> detail_associated_events = new
                    ArrayList<AccessoryEventJsonParser.AccessoryEvent>();

            public RecordingVideoFull(long _id, long _video_id, long _event_id, String _url,
                                      String _thumbnail, int _size, int _length, long _timestamp,
                                      boolean _bookmark) {
                // A fresh mutable list is required because addAccessoryEvent appends to
                // video.associated_events.
                List<Long> _associated_events = new ArrayList<Long>();
                video = new RecordingListJsonParser.RecordingVideo(_id, _video_id, _event_id, _url, _thumbnail, _size,
                        _length,
                        _timestamp, _bookmark, _associated_events);
            }

            /**
             * Keeps both lists the same length and order. For example, events with IDs 7 and 9
             * give associated_events [7, 9] and two entries in detail_associated_events.
             */
            public void addAccessoryEvent(AccessoryEventJsonParser.AccessoryEvent accessoryEvent) {
                video.associated_events.add(accessoryEvent.event_id);
                detail_associated_events.add(accessoryEvent);
            }
        }
}

/*
 * Stand-in for the push gateway (the app's "push_gateway_url" setting; its default is a placeholder
 * address): an HTTP endpoint on this machine's loopback address that records the app's token
 * registrations ({"action":"subscribe", "uuid", "token", ...}) and its mute/unmute subscriptions
 * ({"action", "receiver_uuid", "thing_uuid", "thing_event_type":[...]}), and sends an
 * accessory's event as a push, through the Play services stand-in, to each registered receiver that
 * has it unmuted.
 */
package standin.push;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushGatewayStandIn {

    /** A registered app: its receiver uuid and push token. */
    public static final class Registration {
        public final String uuid;
        public final String token;
        public final String appName;
        public final String language;

        Registration(String uuid, String token, String appName, String language) {
            this.uuid = uuid;
            this.token = token;
            this.appName = appName;
            this.language = language;
        }
    }

    private final HttpServer server;
    /** receiver uuid -> registration */
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
    /** "receiver|thing|EVENT" of the unmuted event types */
    private final Set<String> unmuted = new LinkedHashSet<String>();
    private final List<JSONObject> requests = new ArrayList<JSONObject>();
    private long nextMessageId = 1;

    private PushGatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    public static PushGatewayStandIn start() throws IOException {
        PushGatewayStandIn gateway = new PushGatewayStandIn();
        gateway.server.start();
        return gateway;
    }

    /** The address to put in the app's "push_gateway_url" setting. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Registration registration(String receiverUuid) {
        return registrations.get(receiverUuid);
    }

    public synchronized boolean isUnmuted(String receiverUuid, String thingUuid, String eventType) {
        return unmuted.contains(key(receiverUuid, thingUuid, eventType));
    }

    /** Every request body received, in order. */
    public synchronized List<JSONObject> requests() {
        return Collections.unmodifiableList(new ArrayList<JSONObject>(requests));
    }

    /**
     * Sends the event ("ff01|22" style category) of an accessory behind a gateway device to each
     * registered receiver that has unmuted it; returns how many pushes were delivered.
     */
    public int push(Context context, String gatewayUuid, String accessoryUid, String category, String alert,
                    Object value) throws JSONException {
        List<String> receivers = new ArrayList<String>();
        long msgId;
        synchronized (this) {
            for (Registration r : registrations.values()) {
                if (unmuted.contains(key(r.uuid, accessoryUid, category))) {
                    receivers.add(r.token);
                }
            }
            msgId = nextMessageId;
            nextMessageId += receivers.size();
        }
        for (String token : receivers) {
            JSONObject aps = new JSONObject().put("alert", alert).put("category", category);
            JSONObject pixi = new JSONObject().put("msg_id", msgId++).put("uuid", gatewayUuid)
                    .put("accessory_uid", accessoryUid).put("gateway_uid", gatewayUuid).put("iid", 1)
                    .put("value", value);
            JSONObject message = new JSONObject().put("ts", String.valueOf(System.currentTimeMillis() / 1000))
                    .put("aps", aps).put("pixi", pixi);
            Bundle data = new Bundle();
            data.putString("message", message.toString());
            GcmListenerService.deliver(context, "push-gateway", data);
        }
        return receivers.size();
    }

    private void answer(HttpExchange exchange) throws IOException {
        int status;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = new JSONObject().put("success", false);
            } else {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                synchronized (this) {
                    requests.add(body);
                }
                status = 200;
                reply = new JSONObject().put("success", handle(body));
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * "subscribe" registers a token (it needs uuid and token); "mute"/"unmute" need a registered
     * receiver_uuid, and change each thing_event_type of thing_uuid (and of each thing's uuid).
     */
    private synchronized boolean handle(JSONObject body) throws JSONException {
        String action = body.optString("action");
        if ("subscribe".equals(action)) {
            String uuid = body.optString("uuid", null);
            String token = body.optString("token", null);
            if (uuid == null || token == null) {
                return false;
            }
            registrations.put(uuid, new Registration(uuid, token, body.optString("app_name"),
                    body.optString("language")));
            return true;
        }
        if (!"mute".equals(action) && !"unmute".equals(action)) {
            return false;
        }
        String receiver = body.optString("receiver_uuid", null);
        if (receiver == null || !registrations.containsKey(receiver)) {
            return false;
        }
        List<String> things = new ArrayList<String>();
        if (body.has("thing_uuid")) {
            things.add(body.getString("thing_uuid"));
        }
        JSONArray types = body.optJSONArray("thing_event_type");
        for (String thing : things) {
            for (int i = 0; types != null && i < types.length(); i++) {
                String k = key(receiver, thing, types.getString(i));
                if ("unmute".equals(action)) {
                    unmuted.add(k);
                } else {
                    unmuted.remove(k);
                }
            }
        }
        return true;
    }

    private static String key(String receiver, String thing, String eventType) {
        return receiver + "|" + thing + "|" + eventType.toUpperCase(Locale.ROOT);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buffer.write(b, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}

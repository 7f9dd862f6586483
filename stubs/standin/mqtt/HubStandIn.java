// Stand-in for the hub (plug) side of the sensor accessories and for the accessories themselves, talking MQTT through the Broker stand-in: answers a scan, pairs, publishes services, applies the app's characteristic writes and publishes readings and events.
package standin.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.device.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub holds accessories (each a set of HAP characteristics: service "3e" accessory information,
 * vendor service "ff01" for the Pixi sensors, "de01" meter, "de02" atmosphere). Topics, as the app
 * reads and writes them:
 * <ul>
 * <li>"&lt;gateway&gt;/commands": {"type":"scan"} is answered on "&lt;gateway&gt;/events" with one
 * {"type":"new-device",uuid,name,transport,protocol,signalStrength,deviceId} per accessory in range
 * and not yet paired; {"type":"connect","uuid"} pairs it; {"type":"cancel","uuid"} unpairs it.</li>
 * <li>"&lt;gateway&gt;/accessories" (retained): {"accessories":[{uuid:gateway,connected:true},
 * {uuid,connected,services:[{type:"3e",characteristics:[...]}]},...]} of the paired accessories.</li>
 * <li>"&lt;accessory&gt;/services" (retained): the accessory's services with type, iid and value.</li>
 * <li>"&lt;accessory&gt;/&lt;iid&gt;": {"value":..} written by the app on 23 (name) and the
 * settings fe01/fe02/fe03 are applied and published back (retained); readings carry msg_id (the id
 * of the event in the device stand-in's store when the hub has one) and, for 10/11, the trigger
 * state computed from the threshold the hub holds.</li>
 * </ul>
 */
public final class HubStandIn implements MqttCallback {

    /** One characteristic: service type, characteristic type, instance id and current value. */
    public static final class Characteristic {
        public final String service;
        public final String type;
        public final int iid;
        /** Read it under the hub's lock (HubStandIn.value) while the app may be writing it. */
        public Object value;

        Characteristic(String service, String type, int iid, Object value) {
            this.service = service;
            this.type = type;
            this.iid = iid;
            this.value = value;
        }
    }

    /** One accessory the hub holds, paired or waiting to be paired. */
    public final class Accessory {
        public final String uuid;
        public final String model;
        boolean paired;
        boolean connected = true;
        int signalStrength;
        /** By characteristic type. */
        public final Map<String, Characteristic> characteristics = new LinkedHashMap<String, Characteristic>();
        private int nextVendorIid = 10;

        Accessory(String uuid, String model, int signalStrength) {
            this.uuid = uuid;
            this.model = model;
            this.signalStrength = signalStrength;
        }

        /** Adds a vendor characteristic (no value yet), e.g. add("de02", "de13"); before pairing. */
        public Accessory add(String service, String type) {
            return add(service, type, null);
        }

        /** Adds a vendor characteristic with its value; before pairing. */
        public Accessory add(String service, String type, Object value) {
            synchronized (HubStandIn.this) {
                characteristics.put(type, new Characteristic(service, type, nextVendorIid++, value));
            }
            return this;
        }

        public Characteristic get(String type) {
            return characteristics.get(type);
        }

        Characteristic byIid(int iid) {
            for (Characteristic c : characteristics.values()) {
                if (c.iid == iid) {
                    return c;
                }
            }
            return null;
        }
    }

    private final Broker broker;
    private final String gatewayUid;
    private final DeviceStandIn device;
    private final Map<String, Accessory> accessories = new LinkedHashMap<String, Accessory>();
    /** Messages this hub published and will receive back on its own subscription, by topic. */
    private final Map<String, List<String>> ownEchoes = new LinkedHashMap<String, List<String>>();
    private final List<String> commands = new ArrayList<String>();
    private MqttAsyncClient client;
    private long nextMsgId = 1;

    private HubStandIn(Broker broker, String gatewayUid, DeviceStandIn device) {
        this.broker = broker;
        this.gatewayUid = gatewayUid;
        this.device = device;
    }

    /**
     * The hub of the device stand-in (gateway uid = device.uuid()), connected to broker. Events and
     * readings it publishes are also stored in the device's sensor store (addAccessoryEvent) under
     * the id it publishes as msg_id, and recordVideo stores the recording there.
     */
    public static HubStandIn start(Broker broker, DeviceStandIn device) throws MqttException, JSONException {
        return start(new HubStandIn(broker, device.uuid(), device));
    }

    /** A hub with the given gateway uid and no device stand-in behind it (msg_ids are counted). */
    public static HubStandIn start(Broker broker, String gatewayUid) throws MqttException, JSONException {
        return start(new HubStandIn(broker, gatewayUid, null));
    }

    private static HubStandIn start(HubStandIn hub) throws MqttException, JSONException {
        synchronized (hub) {
            // asynchronous, so that publishing never waits for the callback thread that delivers
            // the app's messages to this (locked) hub
            hub.client = new MqttAsyncClient(hub.broker.uri(), "hub-" + hub.gatewayUid, new MemoryPersistence());
            hub.client.setCallback(hub);
            hub.client.connect(hub.broker.hubOptions()).waitForCompletion(10000);
            // every "<gateway or accessory>/<command, iid or name>" topic; subscribed once, before
            // anything is published, so that each own message comes back to ownEchoes
            hub.client.subscribe("+/+", 0).waitForCompletion(10000);
            hub.publishAccessories();
        }
        return hub;
    }

    public String gatewayUid() {
        return gatewayUid;
    }

    /**
     * Adds an accessory in range of the hub, not paired: a scan reports it. The model gives its
     * characteristics: "Pixi-G" (ff01: 22 motion, 25 button, fe01 sensitivity 9, 68 battery 100),
     * "Pixi-HT" (ff01: 10 humidity, 11 temperature, 25 button, fe02/fe03 thresholds off, 68 battery
     * 100), "SmartMeterDemo" (de01: de11 W, de12 Wh), "AtmosphereDemo" (de02: de13 hPa, de14
     * colour); any other model only the accessory
     * information, to which add(service, type) adds more.
     */
    public synchronized Accessory addAccessory(String uuid, String name, String model) {
        Accessory a = new Accessory(uuid, model, -40 - 5 * (accessories.size() + 1));
        a.characteristics.put("14", new Characteristic("3e", "14", 1, Boolean.FALSE));
        a.characteristics.put("20", new Characteristic("3e", "20", 2, "Stand-in"));
        a.characteristics.put("21", new Characteristic("3e", "21", 3, model));
        a.characteristics.put("23", new Characteristic("3e", "23", 4, name));
        a.characteristics.put("30", new Characteristic("3e", "30", 5, "SN" + uuid.replace("-", "").substring(0, Math.min(8, uuid.replace("-", "").length())).toUpperCase()));
        a.characteristics.put("52", new Characteristic("3e", "52", 6, "1.0.0"));
        a.characteristics.put("53", new Characteristic("3e", "53", 7, "1.0"));
        a.characteristics.put("54", new Characteristic("3e", "54", 8, "1.0.0"));
        if ("Pixi-G".equals(model)) {
            a.add("ff01", "22", Boolean.FALSE).add("ff01", "25", Boolean.FALSE).add("ff01", "fe01", 9)
                    .add("ff01", "68", 100);
        } else if ("Pixi-HT".equals(model)) {
            JSONObject off = new JSONObject();
            try {
                off.put("type", "trigger");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            a.add("ff01", "10").add("ff01", "11").add("ff01", "25", Boolean.FALSE)
                    .add("ff01", "fe02", off).add("ff01", "fe03", copy(off)).add("ff01", "68", 100);
        } else if ("SmartMeterDemo".equals(model)) {
            a.add("de01", "de11").add("de01", "de12");
        } else if ("AtmosphereDemo".equals(model)) {
            a.add("de02", "de13").add("de02", "de14");
        }
        accessories.put(uuid, a);
        return a;
    }

    /** Adds an accessory already paired with the hub (e.g. by another phone): reported on "&lt;gateway&gt;/accessories". */
    public synchronized Accessory addPairedAccessory(String uuid, String name, String model) throws MqttException, JSONException {
        Accessory a = addAccessory(uuid, name, model);
        pair(a);
        return a;
    }

    /** Like addPairedAccessory, for an accessory of the model that lacks some characteristics (e.g. "68"). */
    public synchronized Accessory addPairedAccessoryWithout(String uuid, String name, String model, String... types) throws MqttException, JSONException {
        Accessory a = addAccessory(uuid, name, model);
        for (String type : types) {
            a.characteristics.remove(type);
        }
        pair(a);
        return a;
    }

    public synchronized Accessory accessory(String uuid) {
        return accessories.get(uuid);
    }

    public synchronized boolean isPaired(String uuid) {
        return accessories.get(uuid).paired;
    }

    /** The value the hub holds for a characteristic (e.g. what the app set on fe01), or null. */
    public synchronized Object value(String uuid, String type) {
        return accessories.get(uuid).get(type).value;
    }

    /**
     * Waits up to timeoutMs until the characteristic holds expected (compared as text, so a
     * JSONObject compares by its JSON); returns the value held then.
     */
    public synchronized Object awaitValue(String uuid, String type, Object expected, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        Characteristic c = accessories.get(uuid).get(type);
        while (!same(c.value, expected) && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return c.value;
    }

    /** Waits up to timeoutMs until the app has published a command of this type ("scan", "connect", "cancel"); true if it has. */
    public synchronized boolean awaitCommand(String type, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!commands.contains(type) && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return commands.contains(type);
    }

    /** The accessory comes into or goes out of the hub's range: reported on "&lt;gateway&gt;/accessories". */
    public synchronized void setConnected(String uuid, boolean connected) throws MqttException, JSONException {
        accessories.get(uuid).connected = connected;
        publishAccessories();
    }

    /** The accessory is removed from the hub: unpaired and no longer reported. */
    public synchronized void removeAccessory(String uuid) throws MqttException, JSONException {
        Accessory a = accessories.remove(uuid);
        if (a != null && a.paired) {
            unpair(a);
        }
    }

    /**
     * An event of a boolean characteristic (22 motion detected, 25 button pressed):
     * {"value":true,"msg_id":id}; returns the id.
     */
    public synchronized long trigger(String uuid, String type) throws MqttException, JSONException {
        Accessory a = accessories.get(uuid);
        Characteristic c = a.get(type);
        long msgId = store(a, c, "true");
        c.value = Boolean.TRUE;
        publish(uuid + "/" + c.iid, new JSONObject().put("value", true).put("msg_id", msgId), false);
        c.value = Boolean.FALSE;
        return msgId;
    }

    /**
     * A reading of the accessory (retained, so a screen opened later shows the last one): 10
     * humidity %, 11 temperature °C (with "triggered", and the threshold as "trigger" when crossed,
     * computed from the fe03/fe02 the hub holds), 68 battery %, de11 W, de12 Wh, de13 hPa. Returns
     * the msg_id (0 for the battery, which is not stored as an event).
     */
    public synchronized long publishReading(String uuid, String type, Object value) throws MqttException, JSONException {
        Accessory a = accessories.get(uuid);
        Characteristic c = a.get(type);
        c.value = value;
        JSONObject msg = new JSONObject().put("value", value);
        long msgId = 0;
        if (!type.equals("68")) {
            msgId = store(a, c, String.valueOf(value));
            msg.put("msg_id", msgId);
        }
        Characteristic threshold = type.equals("11") ? a.get("fe02") : type.equals("10") ? a.get("fe03") : null;
        if (threshold != null) {
            JSONObject t = threshold.value instanceof JSONObject ? (JSONObject) threshold.value : new JSONObject();
            boolean triggered = crossed(((Number) value).doubleValue(), t);
            msg.put("triggered", triggered);
            if (triggered) {
                msg.put("trigger", copy(t));
            }
        }
        publish(uuid + "/" + c.iid, msg, true);
        return msgId;
    }

    /** A colour reading of an atmosphere sensor on de14: four 16-bit little-endian channels R, G, B, C, Base64. */
    public synchronized long publishColor(String uuid, int r, int g, int b, int clear) throws MqttException, JSONException {
        byte[] raw = new byte[8];
        int[] channels = {r, g, b, clear};
        for (int i = 0; i < 4; i++) {
            raw[2 * i] = (byte) (channels[i] & 0xff);
            raw[2 * i + 1] = (byte) ((channels[i] >> 8) & 0xff);
        }
        return publishReading(uuid, "de14", Base64.getEncoder().encodeToString(raw));
    }

    /**
     * A camera recording the hub finished, linked to the given event ids: stored in the device
     * stand-in (addRecording, now) and announced as {"type":"video-recording","id":..,"status":"done"}.
     */
    public synchronized long recordVideo(File video, int lengthMs, long... eventIds) throws IOException, MqttException, JSONException {
        if (device == null) {
            throw new IllegalStateException("a hub without a device stand-in keeps no recordings");
        }
        long id = device.addRecording(video, System.currentTimeMillis() - lengthMs, lengthMs, eventIds);
        publish(gatewayUid + "/events",
                new JSONObject().put("type", "video-recording").put("id", id).put("status", "done"), false);
        return id;
    }

    public synchronized void stop() {
        try {
            if (client != null && client.isConnected()) {
                client.disconnect().waitForCompletion(5000);
            }
            if (client != null) {
                client.close();
            }
        } catch (MqttException ignored) {
            // the broker may be gone already
        }
    }

    // ----- MQTT -----

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public synchronized void messageArrived(String topic, MqttMessage message) throws Exception {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        List<String> own = ownEchoes.get(topic);
        if (own != null && own.remove(payload)) {
            return;
        }
        // the app publishes nothing retained; a retained message is an earlier hub's state
        if (message.isRetained()) {
            return;
        }
        JSONObject body;
        try {
            body = new JSONObject(payload);
        } catch (JSONException notAnObject) {
            return;
        }
        if (topic.equals(gatewayUid + "/commands")) {
            command(body);
            notifyAll();
            return;
        }
        String[] parts = topic.split("/");
        Accessory a = accessories.get(parts[0]);
        if (a == null || !a.paired || !body.has("value")) {
            return;
        }
        Characteristic c;
        try {
            c = a.byIid(Integer.parseInt(parts[1]));
        } catch (NumberFormatException notACharacteristic) {
            return;
        }
        // the app may set the name and the vendor settings; readings belong to the sensor
        if (c == null || !(c.type.equals("23") || c.type.startsWith("fe"))) {
            return;
        }
        Object value = body.get("value");
        if (c.type.equals("fe02") || c.type.equals("fe03")) {
            value = value instanceof JSONObject ? value : new JSONObject(value.toString());
        }
        c.value = value;
        publish(topic, new JSONObject().put("value", value), true);
        if (c.type.equals("23")) {
            // the name is part of the services and of the accessories report
            publish(a.uuid + "/services", services(a), true);
            publishAccessories();
        }
        notifyAll();
    }

    private void command(JSONObject body) throws MqttException, JSONException {
        String type = body.optString("type");
        commands.add(type);
        Accessory a = accessories.get(body.optString("uuid"));
        if (type.equals("scan")) {
            int deviceId = 0;
            for (Accessory each : accessories.values()) {
                deviceId++;
                if (!each.paired && each.connected) {
                    publish(gatewayUid + "/events", new JSONObject().put("type", "new-device")
                            .put("uuid", each.uuid).put("name", each.get("23").value)
                            .put("transport", "ble").put("protocol", "hap")
                            .put("signalStrength", each.signalStrength).put("deviceId", deviceId), false);
                }
            }
        } else if (type.equals("connect")) {
            if (a != null && !a.paired && a.connected) {
                pair(a);
            }
        } else if (type.equals("cancel")) {
            if (a != null && a.paired) {
                unpair(a);
            }
        }
    }

    private void pair(Accessory a) throws MqttException, JSONException {
        a.paired = true;
        a.get("14").value = Boolean.TRUE;
        publish(a.uuid + "/services", services(a), true);
        for (Characteristic c : a.characteristics.values()) {
            if (!c.service.equals("3e") && c.value != null && !(c.value instanceof Boolean)) {
                publish(a.uuid + "/" + c.iid, new JSONObject().put("value", c.value), true);
            }
        }
        publishAccessories();
    }

    private void unpair(Accessory a) throws MqttException, JSONException {
        a.paired = false;
        a.get("14").value = Boolean.FALSE;
        // an empty retained message removes the retained one
        publishRaw(a.uuid + "/services", "", true);
        for (Characteristic c : a.characteristics.values()) {
            if (!c.service.equals("3e") && c.value != null && !(c.value instanceof Boolean)) {
                publishRaw(a.uuid + "/" + c.iid, "", true);
            }
        }
        publishAccessories();
    }

    private void publishAccessories() throws MqttException, JSONException {
        JSONArray list = new JSONArray().put(new JSONObject().put("uuid", gatewayUid).put("connected", true));
        for (Accessory a : accessories.values()) {
            if (a.paired) {
                list.put(new JSONObject().put("uuid", a.uuid).put("connected", a.connected)
                        .put("services", new JSONArray().put(services(a).getJSONObject(0))));
            }
        }
        publish(gatewayUid + "/accessories", new JSONObject().put("accessories", list), true);
    }

    /** [{"type":"3e","characteristics":[..]}, one entry per vendor service]. */
    private static JSONArray services(Accessory a) throws JSONException {
        Map<String, JSONArray> byService = new LinkedHashMap<String, JSONArray>();
        for (Characteristic c : a.characteristics.values()) {
            JSONArray list = byService.get(c.service);
            if (list == null) {
                list = new JSONArray();
                byService.put(c.service, list);
            }
            JSONObject ch = new JSONObject().put("type", c.type).put("iid", c.iid);
            if (c.value != null) {
                ch.put("value", c.value);
            }
            list.put(ch);
        }
        JSONArray services = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byService.entrySet()) {
            services.put(new JSONObject().put("type", e.getKey()).put("characteristics", e.getValue()));
        }
        return services;
    }

    /** The event id: from the device stand-in's store when there is one, else counted here. */
    private long store(Accessory a, Characteristic c, String value) {
        if (device != null) {
            return device.addAccessoryEvent(a.uuid, c.service, c.type, value, System.currentTimeMillis());
        }
        return nextMsgId++;
    }

    /** limit "greater" with [a]: above a; "outside" with [a,b]: below a or above b; no bounds: never. */
    private static boolean crossed(double value, JSONObject threshold) throws JSONException {
        JSONArray bounds = threshold.optJSONArray("bounds");
        String limit = threshold.optString("limit");
        if (bounds == null) {
            return false;
        }
        if ("greater".equals(limit) && bounds.length() == 1) {
            return value > bounds.getDouble(0);
        }
        if ("outside".equals(limit) && bounds.length() == 2) {
            return value < bounds.getDouble(0) || value > bounds.getDouble(1);
        }
        return false;
    }

    private static boolean same(Object value, Object expected) {
        return String.valueOf(value).equals(String.valueOf(expected));
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void publish(String topic, Object json, boolean retained) throws MqttException {
        publishRaw(topic, json.toString(), retained);
    }

    private void publishRaw(String topic, String payload, boolean retained) throws MqttException {
        List<String> own = ownEchoes.get(topic);
        if (own == null) {
            own = new ArrayList<String>();
            ownEchoes.put(topic, own);
        }
        own.add(payload);
        MqttMessage m = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
        m.setRetained(retained);
        client.publish(topic, m);
    }
}

/*
 * Receives the MQTT callbacks for one gateway connection and routes each incoming message by its
 * topic. A message on "<gatewayUid>/events" is parsed as JSON and posted on the EventBus as a
 * device or task object. A message on "<gatewayUid>/accessories" is handed unparsed to a service
 * through an Intent. Any other topic is split into a device id and a remainder, and the full topic
 * is resolved to a characteristic whose service and type choose a process method. Each process
 * method updates the shared device lists or the database, then posts an MqttMessageEvent or shows
 * a system notification.
 */
package com.quavofen.ndconnect.mqttclient;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import de.greenrobot.event.EventBus;

import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.LauncherActivity;
import com.quavofen.ndconnect.NotificationCenterActivity;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.model.GattServiceInfo;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;
import com.quavofen.ndconnect.pixi.ThermoEventData;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NotificationHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * MqttCallbackHandler, handles the connection loss and the messages arriving
 * on a connection.
 *
 *
 */
public class MqttCallbackHandler implements MqttCallback {

    private final String logTag = "MqttCallbackHandler";
    /**
     * Key into MqttConnectionRegistry and MqttClientManager, and also copied into every
     * MqttMessageEvent this handler posts.
     */
    private String clientHandle;
    /**
     * gatewayUid is the prefix of the two fixed topics and is stored with each notification row,
     * and clientId is forwarded to the accessory service.
     */
    private String clientId, gatewayUid;

    private Context context;

    /**
     * Counts stored events per device, and is bumped only after a notification row is inserted.
     */
    private AccessoryEventManager pixiManager;

    /**
     * Resolves a full topic to its characteristic, and holds the per-sensor trigger entries that
     * stop repeat threshold alerts.
     */
    private AccessoryDeviceManager deviceStore;

    /**
     * Creates an <code>MqttCallbackHandler</code> object
     *
     * @param context
     *            The application's context
     * @param clientHandle
     *            The handle to a {@link MqttConnection} object in
     *            {@link MqttConnectionRegistry}
     */
    public MqttCallbackHandler(Context context, String clientHandle, String clientId, String gatewayUid) {
        this.context = context;
        this.clientHandle = clientHandle;
        this.clientId = clientId;
        this.gatewayUid = gatewayUid;

        // The singletons are fetched once here, so every message reuses the same managers instead
        // of looking them up per call.
        pixiManager = AccessoryEventManager.getInstance(context);
        deviceStore = AccessoryDeviceManager.getInstance(context);
    }

    /**
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#connectionLost(Throwable)
     */
    @Override
    public void connectionLost(Throwable cause) {
        NdLog.logDebug(logTag, "connectionLost()");
        // A null cause leaves the registry untouched, and a handle that is no longer registered
        // records nothing either.
        if (cause != null) {
            MqttConnection connection = MqttConnectionRegistry.getInstance(context).getConnection(clientHandle);

            if (connection != null) {
                connection.appendHistory("Connection Lost");
                connection.setStatus(ConnectionStatus.DISCONNECTED);
            }
        }
    }

    /**
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#messageArrived(String,
     *      MqttMessage)
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {

        // The match ignores case, so with gatewayUid "gw1" the topic "GW1/Events" is also taken
        // here.
        if (topic.equalsIgnoreCase(gatewayUid + "/events")) {
            JSONObject jObj = null;
            try {
                // Malformed JSON or a missing "type" key throws JSONException, which is caught
                // below, so the message is dropped after a stack trace.
                jObj = new JSONObject(message.toString());
                String eventType = jObj.getString("type");

                NdLog.logDebug(logTag, "messageArrived():" + topic + ":" + message.toString());

                // Only "new-device" and "video-recording" are forwarded, and every other event
                // type on this topic is silently ignored.
                if (eventType.equals("new-device")) {
                    DeviceInfo device = (DeviceInfo) EventParser.parse(clientHandle, message.toString());

                    EventBus obj = EventBus.getDefault();
                    obj.post(device);

                } else if (eventType.equals("video-recording")) {
                    TaskHandle task = (TaskHandle) EventParser.parse(clientHandle, message.toString());

                    EventBus obj = EventBus.getDefault();
                    obj.post(task);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (topic.equalsIgnoreCase(gatewayUid + "/accessories")) {
            // The accessory payload is not parsed here. The raw text and the connection
            // identifiers travel to the service as Intent extras.
            Intent service = new Intent(context, AccessoryEventHandler.class);

            // These extra keys are spelled as the receiving service reads them, so renaming one
            // here would cut the link.
            service.putExtra("cliendHandle", clientHandle);
            service.putExtra("cliendId", clientId);
            service.putExtra("gatewayUID", gatewayUid);
            service.putExtra("message", message.toString());

            context.startService(service);

        } else {
            // The limit of 2 splits only at the first slash, so "dev1/ff01/22" gives "dev1" and
            // "ff01/22". A topic with no slash gives one part and is ignored.
            String[] comp = topic.split("/", 2);
            if ((comp != null) && (comp.length == 2)) {

                // Raw data from a device's GATT service is wrapped and posted as a
                // DeviceDataEvent. No characteristic lookup is done for it.
                if (comp[1].equalsIgnoreCase(DeviceDataEvent.DATA_TOPIC)) {

                    NdLog.logDebug(logTag, "messageArrived():" + topic + ":" + message.toString());

                    try {
                        // Building GattServiceInfo parses the payload and may throw JSONException,
                        // which drops just this message.
                        GattServiceInfo ev = new GattServiceInfo(clientHandle, clientId, gatewayUid, comp[0],
                                message.toString());
                        DeviceDataEvent event = new DeviceDataEvent(clientHandle, ev);

                        EventBus obj = EventBus.getDefault();
                        obj.post(event);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    // The connection is marked active before the topic is resolved, so even topics
                    // of unknown characteristics count as activity.
                    MqttClientManager mInstance = MqttClientManager.getInstance(context);
                    mInstance.markActive(clientHandle);

                    // The lookup uses the whole topic, not the remainder in comp[1].
                    ServerEndpoint attr = deviceStore.findCharacteristicGroup(topic);
                    // A topic of no known characteristic is dropped: an exception here would
                    // make Paho close the connection.
                    if (attr == null) {
                        NdLog.logDebug(logTag, "Unknown characteristic topic: " + topic);
                        return;
                    }
                    String serviceType = attr.serviceType;
                    String eventType = attr.type;
                    // The enabled flag is consulted only for the motion type "22" further down.
                    boolean enabled = attr.enabled;
                    if (eventType != null) {
                        DeviceManager manager = DeviceManager.getInstance(context);
                        // The position from DeviceManager indexes DeviceManager.associatedList
                        // directly, so the two must stay in the same order.
                        int position = manager.indexOfDevice(comp[0]);
                        if (position != -1) {
                            // Service "3e" handles only the name type "23", and other types on it
                            // are ignored without a log.
                            if (serviceType.equalsIgnoreCase("3e")) {
                                try {
                                    if ((eventType.equals("23"))) {
                                        processPixiNameEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            } else if (serviceType.equalsIgnoreCase("ff01")) {
                                try {
                                    // "22" passes only when enabled, while "25" always passes.
                                    // With enabled false, a "22" message matches none of the later
                                    // branches and reaches the "Unknow event" log.
                                    if ((eventType.equals("22") && enabled) || eventType.equals("25")) {
                                        processPixiEvent(DeviceManager.associatedList.get(position), serviceType, eventType, comp[0],
                                                comp[1], message.toString());

                                    } else if ((eventType.equals("23"))) {
                                        processPixiNameEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("fe01"))) {
                                        processPixiLevelEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("10"))) {
                                        // Both "10" (humidity) and "11" (temperature) share the
                                        // sensor path, which picks its label from the type.
                                        processPixiSensorEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("11"))) {
                                        processPixiSensorEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("fe02"))) {
                                        // "fe02" and "fe03" are only posted as values and are not
                                        // stored.
                                        processPixiThresholdEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("fe03"))) {
                                        processPixiThresholdEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if ((eventType.equals("68"))) {
                                        processBatteryEvent(DeviceManager.associatedList.get(position), eventType, comp[0],
                                                comp[1], message.toString());
                                    } else {
                                        NdLog.logDebug(logTag, "Unknow event:" + eventType + " from " + clientHandle);
                                    }

                                } catch (JSONException e1) {
                                    NdLog.logDebug(logTag, "JSONException:" + e1.getMessage());
                                    e1.printStackTrace();
                                }

                            } else if (serviceType.equalsIgnoreCase("de01")) {
                                try {
                                    if ((eventType.equals("23"))) {
                                        processPixiNameEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else {
                                        processIntegerEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            } else if (serviceType.equalsIgnoreCase("de02")) {
                                // Under "de02", types other than "23", "de13" and "de14" are
                                // ignored.
                                try {
                                    if ((eventType.equals("23"))) {
                                        processPixiNameEvent(DeviceManager.associatedList.get(position), eventType,
                                                comp[0], comp[1], message.toString());

                                    } else if (eventType.equals("de13")) {
                                        processDoubleEvent(DeviceManager.associatedList.get(position), eventType, comp[0],
                                                comp[1], message.toString());
                                    }

                                    // This is a separate if rather than an else-if, but a type
                                    // cannot equal both "de13" and "de14", so at most one value
                                    // method runs.
                                    if (eventType.equals("de14")) {
                                        processStringEvent(DeviceManager.associatedList.get(position), eventType, comp[0],
                                                comp[1], message.toString());

                                    }

                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }

                            }

                        } else {
                            // event message from device does not associate
                            // with gateway;
                            NdLog.logDebug(logTag, "Event from unassociated device");
                        }
                    }

                    else {
                        // This branch is reached only when the characteristic has no type, so the
                        // logged type is always null here.
                        NdLog.logDebug(logTag, "eventType:" + eventType + "/enabled:" + enabled);
                    }

                }
            }
        }

    }

    /**
     * @see org.eclipse.paho.client.mqttv3.MqttCallback#deliveryComplete(IMqttDeliveryToken)
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Do nothing
    }

    /**
     * Sends a notification to the user.
     *
     * @param message
     *            The notification text
     * @param id
     *            The device uuid passed to the launched activity
     * @param nid
     *            The notification id
     *
     */
    private void sendNotification(Context context, String message, String id, int nid) {

        NdLog.logDebug(logTag, "sendNotification():" + message);

        // Tapping the notification opens LauncherActivity with the device uuid in the
        // "notification" extra.
        Intent intent = new Intent(context, LauncherActivity.class);

        intent.putExtra("notification", id);

        // CLEAR_TOP with SINGLE_TOP reuses an existing LauncherActivity and removes any activities
        // above it, rather than stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The caller builds nid from the device index and the iid, so each characteristic of a
        // device gets its own notification id.
        NotificationHelper.showNotification(context, nid, context.getString(R.string.app_name), message, intent);
    }

    /**
     * Records a motion ("22") or button ("25") event. A true value is stored as a notification row
     * and then shown as a system alert or posted in-app.
     */
    private void processPixiEvent(AssociatedClass mAccessory, String serviceType, String eventType, String id, String iid,
                                   String msgValue) throws JSONException {

        StringBuilder strBuf = new StringBuilder();
        // iid must be a decimal integer, because it feeds the notification id computed below.
        int intIid = Integer.valueOf(iid);

        String name = mAccessory.device.name;
        int deviceType = mAccessory.device.deviceType;

        JSONObject jObj = new JSONObject(msgValue);

        // optLong yields 0 when "msg_id" is absent, and 0 is then stored as the message id.
        long msgId = jObj.optLong("msg_id");

        EventBus obj = EventBus.getDefault();
        NdLog.logDebug(logTag, "processPixiEvent(): " + serviceType + "|" + eventType + ", " + msgValue);

        String eventValue;
        if (eventType.equals("22")) {
            // optBoolean gives false for a missing or non-boolean value, so such a message is
            // dropped like an explicit false.
            boolean val = jObj.optBoolean("value");

            if (!val) {
                return;
            }

            eventValue = String.valueOf(val);

            strBuf.append(context.getString(R.string.event_motion_detected));

        } else if (eventType.equals("25")) {

            boolean val = jObj.optBoolean("value");

            if (!val) {
                return;
            }

            eventValue = String.valueOf(val);

            strBuf.append(context.getString(R.string.event_button_pressed));
        } else {
            // Any other type returns before anything is stored or posted.
            return;
        }


        // building new notification
        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());

        // Category 1 and the service type tag the row, and the message column holds the localized
        // text built above.
        ContentValues values = new ContentValues();
        values.put("msg_id", Long.valueOf(msgId));

        values.put("uuid", id);
        values.put("gateway_uid", gatewayUid);

        values.put("name", name);
        values.put("dev_type", deviceType);
        values.put("category", 1);
        values.put("srv_type", serviceType);
        values.put("type", eventType);
        values.put("message", strBuf.toString());
        values.put("timestamp", event.timestamp);

        // A return of -1 skips the event count, the alert and the in-app post, so a failed insert
        // leaves no trace beyond the log.
        long insertId = NotificationDbHelper.getInstance(context).addNotification(values);

        if (insertId != -1) {
            pixiManager.incrementEventCount(id);

            // The in-app item carries id -1 instead of insertId, and takes a fresh timestamp that
            // can differ slightly from the stored row's.
            EventItem mEvent = new EventItem(-1, msgId, id, gatewayUid, name, serviceType, eventType, deviceType, 1, strBuf.toString(),
                    System.currentTimeMillis());


            // A system notification is raised only when neither activity is visible. Otherwise the
            // item goes to the EventBus for in-app display.
            if (!NotificationCenterActivity.isInForeground() && (!LauncherActivity.isInForeground())) {
                DeviceManager manager = DeviceManager.getInstance(context);
                // Device position 2 with iid 7 gives id 207. Ids stay distinct only while iid is
                // below 100.
                int viewIdx = manager.indexOfDevice(id) * 100 + intIid;
                // Character 9 is a tab, which separates the device name from the event text.
                sendNotification(context, name + Character.toString((char) 9) + strBuf.toString(), id, viewIdx);

            } else {

                obj.post(mEvent);
            }
        }

    }

    /**
     * Propagates a new accessory name to the associated entry, the AccessoryDeviceManager list,
     * the accessory row and the "3e"/"23" characteristic. It then posts the name as an event
     * value.
     */
    private void processPixiNameEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                      String msgValue)
            throws JSONException {
        DeviceManager dbAdapater = DeviceManager.getInstance(context);
        AccessoryDeviceManager dev = AccessoryDeviceManager.getInstance(context);

        JSONObject jsonObj = new JSONObject(msgValue);
        // optString gives an empty string when "value" is missing, so the device is then renamed
        // to empty.
        String name = jsonObj.optString("value");

        EventBus obj;
        NdLog.logDebug(logTag, "processPixiNameEvent:" + name);
        // This mutates the shared entry in DeviceManager.associatedList, so every holder of that
        // object sees the new name at once.
        mAccessory.device.name = name;

        int pos = dev.indexOfDevice(id);
        if (pos != -1) {
            AccessoryDeviceManager.devices.get(pos).name = name;
        }

        ContentValues values = new ContentValues();
        values.put("uuid", id);
        values.put("name", name);

        dbAdapater.addOrUpdateAccessory(values);

        // The cached name characteristic is looked up under service "3e" even when the message
        // arrived under "ff01", "de01" or "de02".
        ServerEndpoint n = dev.getCharacteristic(id, "3e", eventType);
        if (n != null) {

            // The database is written only when the cached value differs, so repeated identical
            // names cost no write.
            if (!n.value.equals(name)) {
                n.value = name;
                values = new ContentValues();
                values.put("uuid", n.uuid);
                values.put("iid", n.iid);
                values.put("service_type", n.serviceType);
                values.put("type", n.type);
                values.put("value", name);
                dbAdapater.addOrUpdateCharacteristic(values);
            }

        } else {
            // With no cached characteristic, a "3e"/"23" row is written to the database. The
            // in-memory cache is not filled here.
            values = new ContentValues();
            values.put("uuid", id);
            values.put("service_type", "3e");
            values.put("type", "23");
            values.put("iid", iid);
            values.put("value", name);

            dbAdapater.addOrUpdateCharacteristic(values);
        }

        // The new name serves both as the device name and as the event value.
        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, mAccessory.device.name, eventType,
                name, System.currentTimeMillis());
        obj = EventBus.getDefault();
        obj.post(event);
    }

    /**
     * Processing the PIXI Level event
     *
     * @param strMsgValue message value
     * @throws JSONException
     */
    private void processPixiLevelEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                       String strMsgValue)
            throws JSONException {

        DeviceManager dbAdapter = DeviceManager.getInstance(context);
        AccessoryDeviceManager accessoryMgr = AccessoryDeviceManager.getInstance(context);

        // The caller passes "fe01" as the type, so this reads the cached level characteristic
        // under "ff01".
        ServerEndpoint cAttr = accessoryMgr.getCharacteristic(id, "ff01", eventType);

        String name = mAccessory.device.name;

        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        // optInt gives 0 when "value" is missing, so an absent level is reported as "0".
        int value = jsonObj.optInt("value");
        String eventValue = String.valueOf(value);

        if (cAttr != null) {

            // If the cached value is already "42", a level of 42 causes no database write, but the
            // event below is still posted.
            if (!cAttr.value.equals(eventValue)) {
                cAttr.value = eventValue;
                ContentValues values = new ContentValues();
                values.put("uuid", cAttr.uuid);
                values.put("iid", cAttr.iid);
                values.put("service_type", cAttr.serviceType);
                values.put("type", cAttr.type);
                values.put("value", cAttr.value);

                dbAdapter.addOrUpdateCharacteristic(values);
            }

        } else {
            // Unlike the update branch, this write leaves cAttr empty, so only the database gains
            // the new characteristic.
            ContentValues values = new ContentValues();
            values.put("uuid", id);
            values.put("iid", iid);
            values.put("service_type", "ff01");
            values.put("type", "fe01");
            values.put("value", eventValue);

            dbAdapter.addOrUpdateCharacteristic(values);
        }

        // The event is posted on every message, whether the value changed or not.
        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());
        EventBus obj = EventBus.getDefault();
        obj.post(event);
    }

    /**
     * Processing the PIXI Sensor event (e.g., Temperature, Humidity)
     *
     * @param strMsgValue message value
     * @throws JSONException
     */
    private void processPixiSensorEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                        String strMsgValue) throws JSONException {

        // strBuf stays empty unless a trigger with a recognized limit is present, and that text
        // becomes the alert message.
        StringBuilder strBuf = new StringBuilder();
        String name = mAccessory.device.name;
        int deviceType = mAccessory.device.deviceType;
        int intIid = Integer.valueOf(iid);

        // The handler from NotificationHelper is cast to ThermoEventData, filled from the payload,
        // and later serialized into the stored row's message.
        ThermoEventData event2Handler = (ThermoEventData) NotificationHelper.createHandler("ff01", eventType);

        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        long msgId = jsonObj.optLong("msg_id");
        // optDouble gives NaN when "value" is missing, and the posted value is then the text
        // "NaN".
        double value = jsonObj.optDouble("value");
        String eventValue = String.valueOf(value);

        boolean triggered = jsonObj.optBoolean("triggered");

        MqttMessageEvent mqttEvent = new MqttMessageEvent(clientHandle, id, name, eventType,
                eventValue, System.currentTimeMillis());
        EventBus obj = EventBus.getDefault();
        // The live reading is posted on every message, before and regardless of any threshold
        // handling.
        obj.post(mqttEvent);

        event2Handler.fromJson(strMsgValue);

        if (triggered) {
            // Without a "trigger" object the text stays empty, yet the code still goes on to
            // record a notification below.
            JSONObject trigger = jsonObj.optJSONObject("trigger");
            if (trigger != null) {

                // get sensor name and symbol
                String strName;
                String strSym;
                // "11" is temperature with a degree sign (char 176), "10" is humidity with a
                // percent sign, and any other type stops here.
                if (eventType.equals("11")) {
                    strName = context.getString(R.string.temperature);
                    strSym = Character.toString((char) 176);

                } else if (eventType.equals("10")) {
                    strName = context.getString(R.string.humidity);
                    strSym = "%";

                } else {
                    return;
                }

                // get threshold limit type
                String limitType = trigger.optString("limit");
                trigger.optString("type");

                JSONArray arr = trigger.optJSONArray("bounds");
                if (arr == null)
                    return;

                // Each bound must be an integer, or getInt throws JSONException and the whole
                // message is dropped.
                int[] bounds = new int[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    bounds[i] = arr.getInt(i);
                }

                // For temperature 31.6 with bounds [18,30], the text shows "32°" (from Math.round)
                // against "18°~30°". Any other limit or bound count returns without alerting.
                if ("outside".equals(limitType) && (bounds != null) && bounds.length == 2) {
                    strBuf.append(String.format(context.getString(R.string.thremo_push_message), strName,
                            Long.toString(Math.round(value)) + strSym, context.getString(R.string.thermo_threshold_outside),
                            Integer.toString(bounds[0]) + strSym + "~" + Integer.toString(bounds[1])
                                    + strSym));
                } else if ("greater".equals(limitType) && (bounds != null) && bounds.length == 1) {
                    strBuf.append(String.format(context.getString(R.string.thremo_push_message), strName,
                            Long.toString(Math.round(value)) + strSym, context.getString(R.string.thermo_threshold_greater),
                            Integer.toString(bounds[0]) + strSym));
                } else {
                    return;
                }
            }

            // notify only once until the trigger is cleared
            EventItem cAttr = deviceStore.getCharacteristicEntry(id, "ff01", eventType);
            if (cAttr == null) {
                // building threshold trigger notification
                ContentValues values = new ContentValues();
                values.put("msg_id", Long.valueOf(msgId));

                values.put("uuid", id);
                values.put("gateway_uid", gatewayUid);

                values.put("name", name);
                values.put("dev_type", deviceType);
                values.put("category", 1);
                values.put("srv_type", "ff01");
                values.put("type", eventType);
                // The stored message is the handler's JSON form, not the localized text in strBuf.
                values.put("message", event2Handler.toJson());
                values.put("timestamp", mqttEvent.timestamp);

                long insertId = NotificationDbHelper.getInstance(context).addNotification(values);

                // The trigger entry is stored even when the insert failed, so a failed insert
                // still suppresses later alerts until the trigger clears.
                EventItem mEvent = new EventItem(insertId, msgId, id, gatewayUid, name, "ff01", eventType, deviceType, 1,
                        strBuf.toString(), System.currentTimeMillis());
                deviceStore.putCharacteristic(id, mEvent);

                if (insertId != -1) {

                    if (!NotificationCenterActivity.isInForeground() && (!LauncherActivity.isInForeground())) {
                        DeviceManager manager = DeviceManager.getInstance(context);
                        // The notification id follows the same rule as for motion events: device
                        // position times 100 plus iid.
                        int viewIdx = manager.indexOfDevice(id) * 100 + intIid;
                        sendNotification(context, name + "\t" + strBuf.toString(), id, viewIdx);

                    } else {
                        obj.post(mEvent);
                    }

                    pixiManager.incrementEventCount(id);
                }
            }

        } else {
            // An untriggered reading clears the stored entry, which lets the next trigger alert
            // again.
            deviceStore.removeCharacteristic(id, "ff01", eventType);
        }

    }

    /**
     * Threshold settings ("fe02", "fe03") are passed through as text on the EventBus and are not
     * stored.
     */
    private void processPixiThresholdEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                           String strMsgValue) throws JSONException {

        String name = mAccessory.device.name;

        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        // optString keeps the value as text, whatever its JSON type.
        String eventValue = jsonObj.optString("value");

        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());

        // This logs through android.util.Log directly, not through NdLog as the other methods do.
        Log.d(logTag, "processPixiTHThreshold(): value=" + eventValue);

        EventBus obj = EventBus.getDefault();
        obj.post(event);

    }

    /**
     * Processing the PIXI Battery event
     *
     * @param strMsgValue message value
     * @throws JSONException
     */
    private void processBatteryEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                     String strMsgValue) throws JSONException {

        // Battery levels are kept only in the AccessoryDeviceManager list, not in the database.
        AccessoryDeviceManager dev = AccessoryDeviceManager.getInstance(context);

        String name = mAccessory.device.name;
        JSONObject jsonObj = new JSONObject(strMsgValue);

        // optInt gives 0 when "value" is missing, which is then stored as the battery level.
        int value = jsonObj.optInt("value");
        String eventValue = String.valueOf(value);

        NdLog.logDebug(logTag, "processBattery:" + name + " - " + value);

        // This position is searched in the AccessoryDeviceManager list, separate from the
        // DeviceManager position the caller used.
        int pos = dev.indexOfDevice(id);

        // An id missing from the accessory list stores nothing and posts no event.
        if (pos != -1) {
            AccessoryDeviceManager.devices.get(pos).battery = value;

            MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                    System.currentTimeMillis());
            EventBus obj = EventBus.getDefault();
            obj.post(event);
        }
    }

    /**
     * Processing all integer type events
     *
     * @param strMsgValue message value
     * @throws JSONException When JSONObject cannot process the strMsgVaule
     */
    private void processIntegerEvent(AssociatedClass mAccessory, String eventType, String id, String iid,
                                     String strMsgValue) throws JSONException {

        // Posts the reading without storing it, which is how every "de01" type other than the name
        // is handled.
        String name = mAccessory.device.name;

        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        // optInt coerces numbers, so 3.9 becomes 3, and a missing value becomes 0.
        int value = jsonObj.optInt("value");
        String eventValue = String.valueOf(value);

        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());
        EventBus obj = EventBus.getDefault();
        obj.post(event);
    }

    /**
     * Processing all double type events
     *
     * @param strMsgValue message value
     * @throws JSONException When JSONObject cannot process the strMsgVaule
     */
    private void processDoubleEvent(AssociatedClass mAccessory, String eventType, String id, String iid, String strMsgValue)
            throws JSONException {
        // Used for "de02"/"de13". The reading is posted as text and not stored.
        String name = mAccessory.device.name;
        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        // optDouble gives NaN when "value" is missing, and an integer 5 is posted as "5.0".
        double value = jsonObj.optDouble("value");
        String eventValue = String.valueOf(value);

        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());
        EventBus obj = EventBus.getDefault();
        obj.post(event);
    }

    /**
     * Processing all String type events
     *
     * @param strMsgValue message value
     * @throws JSONException When JSONObject cannot process the strMsgVaule
     */
    private void processStringEvent(AssociatedClass mAccessory, String eventType, String id, String iid, String strMsgValue)
            throws JSONException {
        // Used for "de02"/"de14". The value is forwarded as text without being stored.
        String name = mAccessory.device.name;
        JSONObject jsonObj = new JSONObject(strMsgValue.toString());
        // optString gives an empty string when "value" is missing, and turns a non-string value
        // into its text form.
        String value = jsonObj.optString("value");
        String eventValue = value;

        MqttMessageEvent event = new MqttMessageEvent(clientHandle, id, name, eventType, eventValue,
                System.currentTimeMillis());
        EventBus obj = EventBus.getDefault();
        obj.post(event);
    }
}

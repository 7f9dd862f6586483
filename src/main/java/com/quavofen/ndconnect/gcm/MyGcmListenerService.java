/*
 * Handles incoming push messages. The "message" string of the data bundle is stripped of
 * backslashes, parsed as JSON and split into a timestamp, an aps alert and category, and an
 * optional pixi object. A message with pixi data is matched to a device in DeviceManager's
 * associated list, turned into an EventItem, saved to the notification database, and then either
 * posted on the EventBus or shown as a system notification. A message without pixi data becomes a
 * notification with its alert text. Parse and lookup failures are caught and printed, so a bad
 * message is dropped.
 */
package com.quavofen.ndconnect.gcm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.quavofen.ndconnect.AccessoryDeviceManager;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.LauncherActivity;
import com.quavofen.ndconnect.NotificationCenterActivity;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.database.NotificationDbHelper;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;
import com.quavofen.ndconnect.pixi.ThermoEventData;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NotificationHelper;

import java.util.regex.PatternSyntaxException;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {

    private final String apsKey                 = "aps";
    private final String alertKey               = "alert";
    private final String categoryKey            = "category";
    private final String timestampKey           = "ts";
    private final String pixiKey                = "pixi";
    private final String msgIdKey               = "msg_id";
    private final String uuidKey                = "uuid";
    private final String accessoryUidKey        = "accessory_uid";
    private final String gatewayUidKey          = "gateway_uid";
    private final String iidKey                 = "iid";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        Context context = getApplicationContext();
        AccessoryEventManager eventManager = AccessoryEventManager.getInstance(context);
        AccessoryDeviceManager.getInstance(context);
        DeviceManager deviceManager = DeviceManager.getInstance(context);

        try {
            // replaceAll takes a regex, so this four-backslash literal matches a single backslash.
            // Every backslash is removed before parsing, so an escaped quote becomes a plain
            // quote.
            message = message.replaceAll("\\\\", "");
            NdLog.logDebug("MyGcmListenerService", "onMessageReceived():\n" + message);

            JSONObject json = new JSONObject(message);
            // getString and getJSONObject throw JSONException when ts, aps, alert or category is
            // missing, which ends handling in the catch below. pixi is read with optJSONObject, so
            // it may be absent.
            String timestamp = json.getString(timestampKey);
            JSONObject aps = json.getJSONObject(apsKey);
            String alert = aps.getString(alertKey);

            CategoryInfo category = parseCategory(aps.getString(categoryKey));
            JSONObject pixiJSON = json.optJSONObject(pixiKey);

            if (pixiJSON != null) {
                PushPayload pixi = parsePixiMessage(pixiJSON);

                // The device list is reloaded only when it is null or empty. If the uuid is still
                // not found, the index is -1 and the message is neither saved nor shown.
                if (null == DeviceManager.associatedList || DeviceManager.associatedList.isEmpty()) {
                    deviceManager.refresh();
                }
                int index = deviceManager.indexOfDevice(pixi.uuid);
                if (index != -1) {
                    String name = DeviceManager.associatedList.get(index).device.name;
                    int devType = DeviceManager.associatedList.get(index).device.deviceType;
                    String eventText = getEventText(category, pixiJSON);
                    // Appending "000" to the ts text multiplies it by 1000, so "1450000000"
                    // becomes 1450000000000. A non-numeric ts throws NumberFormatException, which
                    // is caught below.
                    EventItem eventItem = new EventItem(-1L, pixi.msgId, pixi.accessoryUid, pixi.gatewayUid, name,
                            category.deviceType, category.eventType, devType, 1, eventText, Long.valueOf(timestamp + "000"));

                    long rowId = saveMessage(context, eventItem);
                    // A rowId of -1 is treated as a failed insert: the event count is not raised
                    // and nothing is shown.
                    if (rowId != -1) {
                        eventManager.incrementEventCount(pixi.accessoryUid);
                        // While either activity is resumed, the item goes to the EventBus instead
                        // of a system notification.
                        if (LauncherActivity.isInForeground() || NotificationCenterActivity.isInForeground()) {

                            EventBus.getDefault().post(eventItem);

                        } else {
                            showNotification(context, alert, pixi.uuid, pixi.msgId);
                        }
                    }
                }

            } else {
                // Without pixi data there is no device uuid or message id, so the notification
                // carries an empty uuid extra and id 0.
                showNotification(context, alert, "", 0L);
            }

        } catch (JSONException e) {
            NdLog.logDebug("MyGcmListenerService", e.getMessage());
            e.printStackTrace();
        } catch(NullPointerException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // a category that is not hex, or a pixi event without its event type
            e.printStackTrace();
        } catch (PatternSyntaxException e) {
            e.printStackTrace();

        }
    }

    /**
     * Builds the stored text for an event. eventType is hex text, so the cases compare its decimal
     * value: "68" parses to 104 and "25" to 37. Only device type "ff01", as normalised by
     * CategoryInfo, produces text; any other device type or unlisted code gives an empty string.
     */
    private String getEventText(CategoryInfo category, JSONObject pixi) {
        String message = "";
        int eventCode = Integer.parseInt(category.eventType, 16);

        if ("ff01".equalsIgnoreCase(category.deviceType)) {
            switch (eventCode) {
                case 104:
                    message = getString(R.string.battery_low);
                    break;
                case 37:
                    // The button and motion cases give text only when pixi's value is true.
                    // optBoolean yields false when value is absent.
                    if (pixi.optBoolean("value")) {
                        message = getString(R.string.event_button_pressed);
                    }
                    break;
                case 34:
                    if (pixi.optBoolean("value")) {
                        message = getString(R.string.event_motion_detected);
                    }
                    break;
                case 16:
                case 17:
                    // For codes 16 and 17, the pixi object is loaded into the handler from
                    // NotificationHelper, cast to ThermoEventData, and the stored text is the JSON
                    // that the handler writes back. A JSONException here leaves the text empty,
                    // but the event is still saved.
                    try {
                        ThermoEventData eventData =
                                (ThermoEventData) NotificationHelper.createHandler(category.deviceType, category.eventType);
                        eventData.fromJson(pixi.toString());
                        message = eventData.toJson();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        return message;
    }


    /**
     * All five fields are required. A missing or mistyped key throws JSONException, and the whole
     * message is dropped.
     */
    private PushPayload parsePixiMessage(JSONObject json) throws JSONException {
        PushPayload payload = new PushPayload(this);
        payload.setMsgId(json.getLong(msgIdKey));
        payload.setUuid(json.getString(uuidKey));
        payload.setAccessoryUid(json.getString(accessoryUidKey));
        payload.setGatewayUid(json.getString(gatewayUidKey));
        payload.setIid(json.getLong(iidKey));

        return payload;
    }

    /**
     * Splits on a literal pipe, since a bare | is regex alternation, so "ff01|68" gives device
     * type ff01 and event type 68. With one part, or more than two, only the first part is kept
     * and the event type is null; "a|b|c" drops b and c. Each part goes through CategoryInfo's hex
     * parse.
     */
    private CategoryInfo parseCategory(String category) {
        CategoryInfo info = null;

        if (category != null) {
            String[] data = category.split("\\|");
            if (data.length == 2) {
                info = new CategoryInfo(this, data[0], data[1]);
            } else {
                info = new CategoryInfo(this, data[0], null);
            }
        }
        return info;
    }

    /**
     * Maps EventItem fields to the notification table's columns and returns the row id from
     * addNotification.
     */
    private long saveMessage(Context context, EventItem message) {
        ContentValues values = new ContentValues();

        NotificationDbHelper db = NotificationDbHelper.getInstance(context);

        values.put("msg_id", message.msgId);
        values.put("uuid", message.uuid);
        values.put("gateway_uid", message.gatewayUid);
        values.put("name", message.name);
        values.put("dev_type", message.devType);
        values.put("category", message.category);
        values.put("srv_type", message.srvType);
        values.put("type", message.type);
        values.put("message", message.message);
        values.put("timestamp", message.timestamp);

        long rowId = db.addNotification(values);

        return rowId;
    }

    /**
     * Tapping the notification opens LauncherActivity with the thing uuid in the "notification"
     * extra. CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing instance
     * instead of stacking a new one. msgId and the app name are passed to NotificationHelper.
     */
    private void showNotification(Context context, String content, String thingUuid, long msgId) {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.putExtra("notification", thingUuid);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationHelper.showNotification(context, msgId, context.getString(R.string.app_name), content, intent);
    }
}

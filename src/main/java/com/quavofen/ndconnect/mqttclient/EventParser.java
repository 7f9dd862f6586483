package com.quavofen.ndconnect.mqttclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a "&lt;gateway&gt;/events" message into its event object by its "type".
 */
public class EventParser {

	public static Object parse(String clientHandle, String json) throws JSONException {
		String type = new JSONObject(json).getString("type");
		if (type.equals("new-device")) {
			return new DeviceInfo(clientHandle, json);
		} else if (type.equals("video-recording")) {
			return new TaskHandle(clientHandle, json);
		}
		return null;
	}
}

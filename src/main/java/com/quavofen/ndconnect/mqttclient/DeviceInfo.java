/*
 * Holds one device's description parsed from a JSON string, together with the address it was
 * reported for and the time the object was created.
 */
package com.quavofen.ndconnect.mqttclient;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo
{
	public final String address;
	public String uuid, name, transport, protocol;
	public int signalStrength;
	public int deviceId;
	public final long createdAt;
	public boolean connected = false;

	private final String uuidKey = "uuid";
	private final String nameKey = "name";
	private final String transportKey = "transport";
	private final String protocolKey = "protocol";
	private final String signalStrengthKey = "signalStrength";
	private final String deviceIdKey = "deviceId";

	/**
	 * uuid, name, transport, protocol and signalStrength are required, and a missing one throws
	 * JSONException. A missing deviceId becomes 0 through optInt.
	 */
	public DeviceInfo(String address, String json) throws JSONException
	{
		this.address = address;
		JSONObject info = new JSONObject(json);
		uuid = info.getString(uuidKey);
		name = info.getString(nameKey);
		transport = info.getString(transportKey);
		protocol = info.getString(protocolKey);
		signalStrength = info.getInt(signalStrengthKey);
		deviceId = info.optInt(deviceIdKey);
		createdAt = System.currentTimeMillis();
	}
}

package com.quavofen.ndconnect.mqttclient;

/**
 * One characteristic of an accessory: its accessory uuid, service type (e.g. "ff01"),
 * characteristic type (e.g. "11"), instance id, last value and whether it is enabled. Its MQTT
 * topic is "uuid/iid".
 */
public class ServerEndpoint {
	public final String uuid;
	public final String serviceType;
	public final String type;
	public final int iid;
	public String value;
	public boolean enabled;

	public ServerEndpoint(String uuid, String serviceType, String type, int iid, String value, boolean enabled) {
		this.uuid = uuid;
		this.serviceType = serviceType;
		this.type = type;
		this.iid = iid;
		this.enabled = enabled;
		this.value = value;
	}

	/**
	 * Returns UUID/IID, e.g. uuid "a1" and iid 12 give "a1/12".
	 */
	public String getTopic() {
		return uuid +"/"+ iid;
	}
}

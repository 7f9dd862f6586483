package com.quavofen.ndconnect.mqttclient;

import com.quavofen.ndconnect.AccessorySpec;

import java.util.ArrayList;

/**
 * Posted after a hub's "&lt;gateway&gt;/accessories" message has been parsed: the accessories the
 * hub now reports, and the connection (clientHandle = MqttConnection key) they came on.
 */
public class DeviceAddedEvent {
	public final String clientHandle;
	public final String gatewayUid;
	public ArrayList<AccessorySpec> accessories = new ArrayList<AccessorySpec>();

	public DeviceAddedEvent(String clientHandle, String gatewayUid) {
		this.clientHandle = clientHandle;
		this.gatewayUid = gatewayUid;
	}
}

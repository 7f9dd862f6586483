package com.quavofen.ndconnect.mqttclient;

import com.quavofen.ndconnect.model.GattServiceInfo;

/**
 * Posted when an accessory publishes its services on "&lt;uuid&gt;/services". The services message
 * carries no device type or capability flag, so both stay 0 for the record the pairing screens
 * write.
 */
public class DeviceDataEvent {
	public static final String DATA_TOPIC = "services";

	public final String clientHandle;
	public final GattServiceInfo services;
	public int deviceType = 0;
	public long capabilityFlag = 0;

	public DeviceDataEvent(String clientHandle, GattServiceInfo services) {
		this.clientHandle = clientHandle;
		this.services = services;
	}
}

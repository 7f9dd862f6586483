package com.quavofen.ndconnect.mqttclient;

import com.quavofen.ndconnect.model.GattServiceInfo;

/**
 * Posted when an accessory publishes its services on "&lt;uuid&gt;/services". The services message
 * names no device type or capability flag, so the record the pairing screens write takes them from
 * what it does name: every accessory is device type 9 (as ChoosePixiActivity and
 * AccessoryDeviceManager type it), and the capability bits that LauncherPageFragment and
 * StorageClass read follow the model (Pixi-G: Pixi and motion, Pixi-HT: Pixi and thermo) and the
 * service types ("de01" meter, "de02" atmosphere).
 */
public class DeviceDataEvent {
	public static final String DATA_TOPIC = "services";

	public final String clientHandle;
	public final GattServiceInfo services;
	public int deviceType = 9;
	public long capabilityFlag;

	public DeviceDataEvent(String clientHandle, GattServiceInfo services) {
		this.clientHandle = clientHandle;
		this.services = services;
		this.capabilityFlag = capabilityOf(services);
	}

	private static long capabilityOf(GattServiceInfo services) {
		long flag = "Pixi-G".equals(services.model) ? 0x200000 | 0x01
				: "Pixi-HT".equals(services.model) ? 0x200000 | 0x02 : 0;
		for (ServerEndpoint characteristic : services.characteristics) {
			if ("de01".equalsIgnoreCase(characteristic.serviceType)) {
				flag |= 0x04;
			} else if ("de02".equalsIgnoreCase(characteristic.serviceType)) {
				flag |= 0x08;
			}
		}
		return flag;
	}
}

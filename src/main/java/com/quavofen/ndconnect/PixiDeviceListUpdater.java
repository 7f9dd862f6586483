/*
 * Looks through the accessories in a device-added event for the one the current pairing session is
 * waiting on. When that accessory reports connected, it asks the activity to request its services
 * on the event's client handle; only the first connected match is handled.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.mqttclient.DeviceAddedEvent;

import java.util.ArrayList;

class PixiDeviceListUpdater implements Runnable {

	final ChoosePixiActivity activity;

	private final DeviceAddedEvent client;

	PixiDeviceListUpdater(ChoosePixiActivity activity,
			DeviceAddedEvent client) {
		this.activity = activity;
		this.client = client;
	}

	@Override
	public void run() {
		ArrayList<AccessorySpec> specs = client.accessories;
		for (int i = 0; i < specs.size(); i++) {
			AccessorySpec spec = specs.get(i);
			// A finished session matches nothing, because matchesAddress returns false once done
			// is set.
			if ((activity.pairingSession != null) &&
					activity.pairingSession.matchesAddress(spec.uuid)) {
				if (spec.connected) {
					activity.requestServices(client.clientHandle, specs.get(i).uuid);
					break;
				}
			}
		}
	}

}

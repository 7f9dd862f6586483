/*
 * Passes each service reported by discovery straight to the activity's addDevice, which decides
 * how to list it.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.provider.StorageClass;

class DeviceSelectionListener implements ServiceDiscoveryListener {

	final ChooseDeviceActivity activity;

	DeviceSelectionListener(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceFound(StorageClass srvc) {
		this.activity.addDevice(srvc);
	}

}

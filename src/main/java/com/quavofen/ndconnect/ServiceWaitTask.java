/*
 * Polls until the activity's BLE service is bound and then starts the scan, reposting itself on
 * the activity's handler every 1000 ms while the service is still null. Once the activity is
 * suspended it stops polling without scanning.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class ServiceWaitTask implements Runnable {

	final ChooseDeviceActivity activity;

	ServiceWaitTask(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (this.activity.suspended) {
			NdLog.logError("BLE", "Suspending, stop waiting for BluetoothLeService connection...");
			return;
		}

		if (this.activity.bleService == null) {
			NdLog.logError("BLE", "BluetoothLeService is not yet connected, start Ble scan later...");
			this.activity.handler.postDelayed(this, 1000);
		} else {
			this.activity.startBleScan();
		}
	}

}

/*
 * Polls every 1000 ms until the activity's Bluetooth LE service is bound, then starts the scan.
 * Once the activity is paused, it stops polling and does not restart on its own.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class UnreachableBleRetryTask implements Runnable {

/*attributes------------------------------------------------*/
	final UnreachableBleActivity activity;

/*operation-------------------------------------------------*/
	UnreachableBleRetryTask(UnreachableBleActivity a) {
		activity = a;
	}
	
	@Override
	public void run() {
		if (activity.paused) {
			NdLog.logError("BLE", "Suspending, stop waiting for BluetoothLeService connection...");
		} else if (activity.bleService == null) {
			NdLog.logError("BLE", "BluetoothLeService is not yet connected, start Ble scan later...");
			activity.handler.postDelayed(this, 1000);
		} else {
			activity.startScan();
		}
	}
	
};

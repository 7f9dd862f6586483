/*
 * Stores the bound BLE service in the activity's bleService when the binding connects and clears
 * it when the binding drops; ServiceWaitTask and ConnectAttemptTask check this field before use.
 */
package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

class BleServiceConnection implements ServiceConnection {

	final ChooseDeviceActivity activity;

	BleServiceConnection(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		NdLog.logDebug("BLE", "onServiceConnected()");

		this.activity.bleService = ((BluetoothLeBinder) service).getService();
		// A failed initialize is only logged, and bleService stays assigned.
		if (!this.activity.bleService.initialize()) {
			NdLog.logError("BLE", "Unable to initialize Bluetooth");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		NdLog.logDebug("BLE", "onServiceDisconnected()");
		this.activity.bleService = null;
	}

}

/*
 * Keeps an AssociateActivity's bleService field in step with the bound Bluetooth LE service. The
 * field is set from the binder and initialized on connect, and cleared to null on disconnect.
 */
package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

class AssociateServiceConnection implements ServiceConnection {
	final public AssociateActivity activity;

	AssociateServiceConnection(AssociateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		NdLog.logDebug("BLE", "onServiceConnected()");
		activity.bleService = ((BluetoothLeBinder)service).getService();
		// When initialize() fails, the failure is only logged and bleService stays assigned.
		if (!activity.bleService.initialize()) {
			NdLog.logError("BLE", "Unable to initialize Bluetooth");
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		NdLog.logDebug("BLE", "onServiceDisconnected()");
		activity.bleService = null;
	}
}

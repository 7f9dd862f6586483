/*
 * Keeps the activity's bleService field in step with the bound BLE service. On connect it takes
 * the service from the binder and initializes it, logging a failure but keeping the reference. On
 * disconnect it clears the field, which WifiPasswordConnectRunnable checks for null before
 * connecting.
 */
package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

class WifiPasswordServiceConnection implements ServiceConnection {

	final WifiPasswordActivity activity;
	
	WifiPasswordServiceConnection(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		NdLog.logDebug("BLE", "onServiceConnected()");
		activity.bleService = ((BluetoothLeBinder) service).getService();
		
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

/*
 * Keeps the activity's bleService field in step with the service binding. The field is set from
 * the binder on connect and cleared on disconnect, and UnreachableBleRetryTask polls it.
 */
package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

class UnreachableBleServiceConnection implements ServiceConnection {
	
/*attributes------------------------------------------------*/
	final UnreachableBleActivity activity;

/*operation-------------------------------------------------*/
	UnreachableBleServiceConnection(UnreachableBleActivity a) {
		activity = a;
	}
	
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder service) {
		NdLog.logDebug("BLE", "onServiceConnected()");
		// The cast requires the bound service to return a BluetoothLeBinder.
		activity.bleService = ((BluetoothLeBinder) service).getService();
		// A failed initialize is only logged, and bleService stays set, so the retry task will
		// still go on to start a scan.
		if (!activity.bleService.initialize()) {
			NdLog.logError("BLE", "Unable to initialize Bluetooth");
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		NdLog.logDebug("BLE", "onServiceDisconnected()");
		activity.bleService = null;
	}
	
};

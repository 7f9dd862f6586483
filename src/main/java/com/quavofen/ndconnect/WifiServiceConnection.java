/*
 * Binds the activity to the BLE service. On connect it stores and initializes the service and, for
 * a BLE storage entry, creates a callback handler for that address and shows the address; on
 * disconnect it clears the reference.
 */
package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.NdLog;

class WifiServiceConnection implements ServiceConnection {

	final ChooseWifiActivity activity;

	WifiServiceConnection(ChooseWifiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		NdLog.logDebug("BLE", "onServiceConnected()");
		activity.bleService =
				((BluetoothLeBinder) service).getService();
		// A failed initialize is only logged; setup continues with the same service.
		if (!activity.bleService.initialize()) {
			NdLog.logError("BLE", "Unable to initialize Bluetooth");
		}

		if (activity.storage.isBle()) {
			activity.bleCallbackHandler = new BleCallbackHandler();
			activity.bleCallbackHandler.address =
					activity.storage.bleAddress;
			activity.showStatusMessage(activity.storage.bleAddress);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		NdLog.logDebug("BLE", "onServiceDisconnected()");
		// From here on, code using bleService must check it for null.
		activity.bleService = null;
	}

}

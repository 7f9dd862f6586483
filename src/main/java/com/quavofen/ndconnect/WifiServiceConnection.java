package com.quavofen.ndconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quavofen.ndconnect.util.AppLog;

/**
 * On connect, initializes the BLE service and, for BLE storage, connects to the stored device and
 * reads from it.
 */
class WifiServiceConnection implements ServiceConnection {

	final ChooseWifiActivity activity;

	WifiServiceConnection(ChooseWifiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		AppLog.logDebug("BLE", "onServiceConnected()");
		activity.bleService =
				((BluetoothLeBinder) service).getService();
		// A failed initialize is only logged; the connect step still runs.
		if (!activity.bleService.initialize()) {
			AppLog.logError("BLE", "Unable to initialize Bluetooth");
		}

		if (activity.storage.isBle()) {
			activity.bleCallbackHandler = new BleCallbackHandler();
			activity.bleCallbackHandler.deviceId =
					activity.storage.deviceId;
			activity.connectAndReadBleDevice(activity.storage.deviceId);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		AppLog.logDebug("BLE", "onServiceDisconnected()");
		// Cleared so later code sees the service as gone.
		activity.bleService = null;
	}

}

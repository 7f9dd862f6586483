/*
 * Clears the stored response and then reads one characteristic of one GATT service through the
 * activity's BLE service; nothing happens if the service or characteristic is missing.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.util.UUID;

class WifiCharacteristicRunnable implements Runnable {

	final ChooseWifiActivity activity;

	WifiCharacteristicRunnable(ChooseWifiActivity activity) {
		this.activity = activity;
	}

	/**
	 * The GATT classes used here need API level 18, which this annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void run() {
		UUID serviceUuid =
				UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f");
		// bleService must already be set, as WifiServiceConnection does on connect; it is set to
		// null again on disconnect.
		BluetoothGattService service = 
			    activity.bleService.getService(serviceUuid);		
		if (service != null) {
			UUID characteristicUuid = UUID.fromString(
				"fb74841f-d6c6-4ca9-a39d-95cdea9fcbaf");
			
			BluetoothGattCharacteristic characteristic =
					service.getCharacteristic(characteristicUuid);					
			if (characteristic != null) {
				// clear the previous response before reading again
				activity.response = "";
				activity.bleService.readCharacteristic(characteristic);		
			}
		}
	}

}

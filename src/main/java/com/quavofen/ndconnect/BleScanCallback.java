/*
 * Handles each BLE scan result for ChooseDeviceActivity. While the activity is suspended it shuts
 * the scan down, and while the activity is not scanning it ignores results. For a device
 * advertising the service uuid, it finds or adds a BleCallbackHandler by address in
 * activity.helpers and points currentIndex at it. Unless that helper is in state 3 or 4 (logged as
 * STATE_READ and STATE_READ_RETRY_MAX), the scan is stopped and a connection attempted, and
 * GattBroadcastReceiver later works from the same currentIndex.
 */
package com.quavofen.ndconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

class BleScanCallback implements BluetoothAdapter.LeScanCallback {

	final ChooseDeviceActivity activity;

	BleScanCallback(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
		NdLog.logDebug("BLE", device.getName() + " " + device.getAddress());

		if (this.activity.suspended) {
			NdLog.logError("BLE", "Suspending, stop it...");
			this.activity.bleService.close();
			this.activity.stopBleScan();
			return;
		}

		if (!this.activity.scanning) {
			NdLog.logError("BLE", "BLE maybe connecting with other device currently, skip it...");
			return;
		}

		// A copy of scanRecord is checked, so the callback's own array is left as received.
		if (BluetoothUtil.hasServiceUuid(scanRecord.clone(), UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"))) {
			BleCallbackHandler handler = new BleCallbackHandler();
			handler.address = device.getAddress();

			int index = -1;
			for (int i = 0; i < this.activity.helpers.size(); i++) {
				if (handler.address.equals(this.activity.helpers.get(i).address)) {
					index = i;
					break;
				}
			}

			if (index < 0) {
				this.activity.helpers.add(handler);
				this.activity.currentIndex = this.activity.helpers.size() - 1;
			} else {
				this.activity.currentIndex = index;
			}

			if (this.activity.helpers.get(this.activity.currentIndex).state == 3) {
				NdLog.logDebug("BLE", "STATE_READ");
			} else if (this.activity.helpers.get(this.activity.currentIndex).state == 4) {
				NdLog.logDebug("BLE", "STATE_READ_RETRY_MAX");
			} else {
				// Stop scan BLE when connect BLE device
				this.activity.stopBleScan();
				this.activity.attemptConnect(this.activity.helpers.get(this.activity.currentIndex).address);
			}
		} else {
			NdLog.logDebug("BLE", "Not Acme Device. Skip it...");
		}
	}

}

/*
 * Drives the connection steps for ChooseDeviceActivity from broadcast actions. A connect leads to
 * service discovery, discovery leads to a read of one characteristic from the expected service,
 * and a read result goes to processScanData or handleDeviceInfo depending on the characteristic
 * uuid. Every failure, timeout or disconnect closes the BLE service and restarts the scan, except
 * read failures, which reconnect to the same address until the retry limit. The helper at
 * activity.currentIndex, set by BleScanCallback, holds the retry count and state of the device
 * being handled, and activity.bleService must be bound when any action arrives.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

class GattBroadcastReceiver extends BroadcastReceiver {

	final ChooseDeviceActivity activity;

	GattBroadcastReceiver(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@TargetApi(18)
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_CONNECTED");
			this.activity.bleService.discoverServices();

		} else if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_CONNECTED_NOT_SUCCESS or ACTION_GATT_CONNECT_TIMEOUT");
			this.activity.bleService.close();
			this.activity.startBleScan();

		} else if ("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
			NdLog.logError("BLE", "ACTION_GATT_DISCONNECTED");
			this.activity.bleService.close();
			this.activity.startBleScan();

		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_SERVICES_DISCOVERED");
			BluetoothGattService bleService = this.activity.bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (bleService != null) {
				NdLog.logDebug("BLE", "This's Acme Device! Try to read device uid...");
				BluetoothGattCharacteristic gattInfo = bleService.getCharacteristic(UUID.fromString("e9d78f60-5c47-4545-8e88-ba6fd286f017"));
				if (gattInfo != null) {
					// Reset before the read, so nothing left from a previous device stays in it.
					this.activity.uuidBuffer = "";
					this.activity.bleService.readCharacteristic(gattInfo);
				} else {
					// Without the expected characteristic the device is dropped and scanning
					// resumes.
					this.activity.bleService.close();
					this.activity.startBleScan();
				}
			} else {
				this.activity.bleService.close();
				this.activity.startBleScan();
			}

		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS or ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
			this.activity.bleService.close();
			this.activity.startBleScan();

		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_READ");
			// A read of any other characteristic uuid is ignored.
			if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("e9d78f60-5c47-4545-8e88-ba6fd286f017")) {
				this.activity.processScanData(intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
			} else if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("a2f70f13-2976-4ae5-9d34-d0de54149d37")) {
				this.activity.handleDeviceInfo(intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA"));
			}

		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_READ_NOT_SUCCESS or ACTION_GATT_READ_TIMEOUT");
			// A count of 4 or more sets the helper's state to 4, which BleScanCallback skips on
			// later scans; below that, the count rises by one and the same address is reconnected.
			// Example: a helper at count 3 fails once more, goes to 4 and reconnects, and its next
			// failure sets state 4.
			if (this.activity.helpers.get(this.activity.currentIndex).readRetryCount >= 4) {
				this.activity.helpers.get(this.activity.currentIndex).state = 4;
				this.activity.bleService.close();
				this.activity.startBleScan();
			} else {
				this.activity.bleService.close();
				this.activity.helpers.get(this.activity.currentIndex).readRetryCount++;
				this.activity.attemptConnect(this.activity.helpers.get(this.activity.currentIndex).address);
			}

		}
	}

}

/*
 * Reacts to GATT broadcasts from the activity's BLE service and moves the current device one step
 * at a time. A connect starts service discovery, and a matching service leads to a read. Read
 * replies are routed by characteristic UUID to onDataReceived or onDeviceInfoReceived. Read
 * failures are counted on the entry at currentDeviceIndex in devices, and only they are retried
 * without rescanning.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

/**
 * Runs the BLE identification flow for UnreachableBleActivity. It connects, discovers services and
 * reads the characteristic handed to onDataReceived. Any failure disconnects and resumes scanning.
 */
class UnreachableBleReceiver extends BroadcastReceiver {

	/**
	 * Shared with the activity: bleService, devices, currentDeviceIndex and receivedData are read
	 * and written through it, and bleService is dereferenced without a null check in every branch.
	 */
	final UnreachableBleActivity activity;
	
	UnreachableBleReceiver(UnreachableBleActivity activity) {
		this.activity = activity;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) @Override
	public void onReceive(Context context, Intent intent) {
		// Actions are compared constant-first, so a null action matches no branch and the
		// broadcast is ignored.
		String action = intent.getAction();

		if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_CONNECTED");
			// Discovery is only requested here; its result comes back through the
			// SERVICES_DISCOVERED branches below.
			activity.bleService.discoverServices();
		} else if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_CONNECTED_NOT_SUCCESS or ACTION_GATT_CONNECT_TIMEOUT");
			activity.bleService.disconnect();
			// Connect failure and timeout share one recovery: drop the connection, then scan
			// again.
			activity.startScan();
		} else if ("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
			NdLog.logError("BLE", "ACTION_GATT_DISCONNECTED");
			activity.bleService.disconnect();
			// A disconnect at any stage, even while a read is pending, ends this device's attempt
			// and rescans.
			activity.startScan();
		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_SERVICES_DISCOVERED");
			
			BluetoothGattCharacteristic characteristic;
			// Having this service is what marks a device as one to read; the characteristic below
			// is looked up only inside it.
			BluetoothGattService nextDriveService = activity.bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			
			if (nextDriveService != null) {
				NdLog.logDebug("BLE", "This's NextDrive Device! Try to read device uid...");
				characteristic = nextDriveService.getCharacteristic(UUID.fromString("e9d78f60-5c47-4545-8e88-ba6fd286f017"));
				
				if (characteristic != null) {
					// Resets the activity's accumulated data before requesting the read whose
					// reply arrives as ACTION_GATT_READ.
					activity.receivedData = "";
					activity.bleService.readCharacteristic(characteristic);
				} else {
					// A matching service without the expected characteristic is handled the same
					// as a non-matching device.
					activity.bleService.disconnect();
					activity.startScan();
				}
			} else {
				// Not a NextDrive device, go back to scanning
				activity.bleService.disconnect();
				activity.startScan();
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS or ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
			activity.bleService.disconnect();
			// Discovery failures are not counted per device, unlike read failures below; each one
			// abandons the device and rescans.
			activity.startScan();
		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_READ");
			
			// Replies for any characteristic other than the two listed here are ignored.
			if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("e9d78f60-5c47-4545-8e88-ba6fd286f017")) {
				final byte data[] = intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA");
				activity.onDataReceived(data);
			} else if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("a2f70f13-2976-4ae5-9d34-d0de54149d37")) {
				byte data[] = intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA");
				activity.onDeviceInfoReceived(data);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_READ_NOT_SUCCESS or ACTION_GATT_READ_TIMEOUT");
			
			// Give up on this device after too many failed reads, otherwise reconnect
			if (activity.devices.get(activity.currentDeviceIndex).readRetryCount >= 4) {
				// If the count starts at 0, the first four failures each retry and raise it to 4;
				// the fifth finds 4, sets state 4 and resumes scanning.
				activity.devices.get(activity.currentDeviceIndex).state = 4;
				activity.bleService.disconnect();
				activity.startScan();
			} else {
				activity.bleService.disconnect();
				activity.devices.get(activity.currentDeviceIndex).readRetryCount++;
				// Instead of rescanning, the retry path passes the current device's address to
				// showStatusMessage.
				activity.showStatusMessage(activity.devices.get(activity.currentDeviceIndex).address);
			}
		}
	}
}

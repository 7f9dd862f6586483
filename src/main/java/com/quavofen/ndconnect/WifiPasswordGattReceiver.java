/*
 * Drives the BLE path of saving a Wi-Fi configuration, moving one step per GATT broadcast:
 * connect, service discovery, reading the authentication characteristic, then chained writes. Each
 * failure kind has its own counter on activity.device. Below 4 it disconnects, increments the
 * counter and passes the device address to showProgress again. At 4 it records a state code,
 * dismisses the progress dialog and shows the save error. A confirmed write continues with
 * sendAuthChunk or sendPayloadChunk.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

class WifiPasswordGattReceiver extends BroadcastReceiver {

	/**
	 * Shared with the activity: device, bleService, gattService, writeCharacteristic, receivedData
	 * and progressDialog are used through it, and device is dereferenced unchecked, so it must be
	 * set (the save click creates it) before broadcasts arrive.
	 */
	final WifiPasswordActivity activity;
	
	WifiPasswordGattReceiver(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_CONNECTED");
			activity.bleService.discoverServices();
		} else if ("com.quavofen.ndconnect.ACTION_GATT_CONNECTED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_CONNECT_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_CONNECTED_NOT_SUCCESS or ACTION_GATT_CONNECT_TIMEOUT");
			
			// Give up after too many failed attempts, otherwise reconnect
			if (activity.device.connectRetryCount >= 4) {
				// If the count starts at 0, failures one to four each retry and raise it to 4; the
				// fifth sets state 1 and stops.
				activity.device.state = 1;
				activity.bleService.disconnect();
				activity.progressDialog.dismiss();
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			} else {
				activity.bleService.disconnect();
				activity.device.connectRetryCount++;
				// Connect failures and unexpected disconnects both use connectRetryCount, so
				// together they share one budget of retries.
				activity.showProgress(activity.device.address);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_DISCONNECTED".equals(action)) {
			NdLog.logError("BLE", "ACTION_GATT_DISCONNECTED");
			// A disconnect after the flow has given up is ignored. Otherwise it reconnects until
			// connectRetryCount reaches the limit.
			if (!activity.progressDialog.isShowing()) {
				return;
			}
			// Unlike the connect-failure branch, disconnect() runs before the limit check, so it
			// happens on both outcomes.
			activity.bleService.disconnect();
			
			if (activity.device.connectRetryCount >= 4) {
				activity.device.state = 1;
				activity.progressDialog.dismiss();
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			} else {
				activity.device.connectRetryCount++;
				activity.showProgress(activity.device.address);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_SERVICES_DISCOVERED");
			
			// Kept on the activity rather than in a local, and used right below to find the
			// authentication characteristic.
			activity.gattService = activity.bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			
			if (activity.gattService != null) {
				NdLog.logDebug("BLE", "This's NextDrive Device!");
				NdLog.logDebug("BLE", "Try to read authentication...");
				
				activity.writeCharacteristic = activity.gattService.getCharacteristic(UUID.fromString("443d489c-dba1-46f1-9f6a-de8b948d6091"));
				
				// If the service exists but this characteristic does not, nothing further happens:
				// no read, no retry and no dialog change.
				if (activity.writeCharacteristic != null) {
					// Clears the buffer before the read whose reply arrives as ACTION_GATT_READ
					// and goes to onDataReceived.
					activity.receivedData = "";
					activity.bleService.readCharacteristic(activity.writeCharacteristic);
				}
			} else {
				NdLog.logDebug("BLE", "Can not discover NextDrive service! Try to re-connect...");
				activity.bleService.disconnect();
				// A missing service raises discoverRetryCount until it reaches the limit.
				if (activity.device.discoverRetryCount >= 4) {
					// A missing service and a failed discovery share discoverRetryCount and both
					// record state 2 when giving up.
					activity.device.state = 2;
					activity.progressDialog.dismiss();
					DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
				} else {
					activity.device.discoverRetryCount++;
					activity.showProgress(activity.device.address);
				}
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_SERVICES_DISCOVER_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_SERVICES_DISCOVERED_NOT_SUCCESS or ACTION_GATT_SERVICES_DISCOVER_TIMEOUT");
			
			if (activity.device.discoverRetryCount >= 4) {
				activity.device.state = 2;
				activity.bleService.disconnect();
				activity.progressDialog.dismiss();
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			} else {
				activity.bleService.disconnect();
				activity.device.discoverRetryCount++;
				activity.showProgress(activity.device.address);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_WRITTEN".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_WRITTEN");
			// The written characteristic's UUID picks the next step: the authentication
			// characteristic continues with sendAuthChunk, either of the other two listed ones
			// continues with sendPayloadChunk, and any other UUID is ignored.
			if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
				activity.sendAuthChunk();
			} else if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("0db02228-bfcc-4cd6-a822-e28da81f20ca")) {
				activity.sendPayloadChunk();
			} else if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("03d53157-6219-5f82-074f-138bf35034b1")) {
				activity.sendPayloadChunk();
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_WRITE_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_WRITE_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_WRITE_NOT_SUCCESS or ACTION_GATT_WRITE_TIMEOUT");
			
			if (activity.device.writeRetryCount >= 4) {
				// Write failures use their own counter and record state 6 once it reaches 4.
				activity.device.state = 6;
				activity.bleService.disconnect();
				activity.progressDialog.dismiss();
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			} else {
				activity.bleService.disconnect();
				activity.device.writeRetryCount++;
				activity.showProgress(activity.device.address);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ".equals(action)) {
			NdLog.logDebug("BLE", "ACTION_GATT_READ");
			
			// Only the authentication characteristic's read is handled; its bytes go to
			// onDataReceived.
			if (intent.getStringExtra("com.quavofen.ndconnect.CHARACTERISTIC_UUID").equals("443d489c-dba1-46f1-9f6a-de8b948d6091")) {
				byte data[] = intent.getByteArrayExtra("com.quavofen.ndconnect.CHARACTERISTIC_DATA");
				activity.onDataReceived(data);
			}
		} else if ("com.quavofen.ndconnect.ACTION_GATT_READ_NOT_SUCCESS".equals(action) || "com.quavofen.ndconnect.ACTION_GATT_READ_TIMEOUT".equals(action)) {
			NdLog.logWarn("BLE", "ACTION_GATT_READ_NOT_SUCCESS or ACTION_GATT_READ_TIMEOUT");
			
			if (activity.device.readRetryCount >= 4) {
				// Read failures record state 4, the same code UnreachableBleReceiver sets when
				// reads are exhausted.
				activity.device.state = 4;
				activity.bleService.disconnect();
				activity.progressDialog.dismiss();
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			} else {
				activity.bleService.disconnect();
				activity.device.readRetryCount++;
				activity.showProgress(activity.device.address);
			}
		}
	}
}

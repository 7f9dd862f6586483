/*
 * Runs on each BLE advertisement seen by UnreachableBleActivity and decides from the activity's
 * paused and scanning flags whether to tear down, skip or handle it. Matching devices are tracked
 * by address in activity.devices, and currentDeviceIndex points at the entry just seen. A device
 * that is not yet read stops the scan and shows its address, so the results that follow are
 * skipped until scanning starts again.
 */
package com.quavofen.ndconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.util.UUID;

/**
 * Scan callback that tracks devices advertising the service UUID in activity.devices. It connects
 * unless the device is already in state 3 or 4.
 */
class UnreachableBleScanCallback implements BluetoothAdapter.LeScanCallback {

	final UnreachableBleActivity activity;
	
	UnreachableBleScanCallback(UnreachableBleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		NdLog.logDebug("BLE", device.getName() + " " + device.getAddress());
		
		// A paused activity tears down the link and the scan on the next result instead of
		// connecting.
		if (activity.paused) {
			NdLog.logError("BLE", "Suspending, stop it...");
			activity.bleService.disconnect();
			activity.stopScan();
		} else if (!activity.scanning) {
			NdLog.logError("BLE", "BLE maybe connecting with other device currently, skip it...");
		} else {
			// The UUID check reads a copy, leaving the scan record passed in untouched.
			byte[] scanRecordFordiscover = scanRecord.clone();

			boolean isNextDrive = BluetoothUtil.hasServiceUuid(scanRecordFordiscover, UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (isNextDrive) {
				// A new helper is built for every match, but it is only kept when its address is
				// not in the list yet.
				final BleCallbackHandler gattHelper = new BleCallbackHandler();
				gattHelper.address = device.getAddress();
				int index = -1;

				// Addresses stay unique in devices. A repeated advertisement reuses its entry, so
				// retry counts and state survive rescans.
				for (int i = 0; i < activity.devices.size(); i++) {
					if (gattHelper.address.equals(activity.devices.get(i).address)) {
						index = i;
						break;
					}
				}

				if (index < 0) {
					activity.devices.add(gattHelper);
					// A new device is appended at the end, so its index is size minus one: the
					// third device gets index 2.
					activity.currentDeviceIndex = activity.devices.size() - 1;
				} else {
					activity.currentDeviceIndex = index;
				}

				// Devices at state 3 or 4 are only logged and the scan keeps running, so they are
				// never connected again from here.
				if (activity.devices.get(activity.currentDeviceIndex).state == 3) {
					NdLog.logDebug("BLE", "STATE_READ");
				} else if (activity.devices.get(activity.currentDeviceIndex).state == 4) {
					NdLog.logDebug("BLE", "STATE_READ_RETRY_MAX");
				} else {
					// Stopping the scan first makes later results fall into the scanning check
					// above.
					activity.stopScan();
					// The entry's stored address is shown, which equals the advertised one because
					// the match above was on address.
					activity.showStatusMessage(activity.devices.get(activity.currentDeviceIndex).address);
				}
			} else {
				NdLog.logDebug("BLE", "Not NextDrive Device. Skip it...");
			}
		}
	}
}

/*
 * Sends a tap on the add-device control to one of three screens, chosen by BLE support and by
 * whether the Bluetooth adapter is on.
 */
package com.quavofen.ndconnect;

import android.bluetooth.BluetoothAdapter;
import android.view.View;

import com.quavofen.ndconnect.util.BluetoothUtil;

class AddDeviceClickListener implements View.OnClickListener {

	final AddDeviceActivity activity;

	AddDeviceClickListener(AddDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (BluetoothUtil.isBleSupported(activity.context)) {
			BluetoothAdapter adapter =
					BluetoothUtil.getBluetoothAdapter(activity.context);
			// A null adapter goes to the device chooser, so only an adapter that exists and is off
			// opens the Bluetooth switch.
			if ((adapter != null) && !adapter.isEnabled()) {
				activity.openBluetoothSwitch();
			} else {
				activity.openChooseDevice();
			}
		} else {
			activity.openDirectConnect();
		}
	}

}

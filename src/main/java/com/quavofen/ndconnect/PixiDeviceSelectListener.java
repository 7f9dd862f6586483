/*
 * Turns the tapped position in the discoverable-device dialog into a key and starts pairing with
 * the device stored under that key.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

import com.quavofen.ndconnect.mqttclient.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;

class PixiDeviceSelectListener implements DialogInterface.OnClickListener {

	final ChoosePixiActivity activity;

	private final ArrayList keys;

	private final HashMap devicesByName;

	PixiDeviceSelectListener(ChoosePixiActivity activity,
			ArrayList keys, HashMap devicesByName) {
		this.activity = activity;
		this.keys = keys;
		this.devicesByName = devicesByName;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// user selected a pixi in the discoverable list
		String key = (String) keys.get(which);
		// keys must follow the same order as the dialog items because which is used as a position
		// in it; a key not in the map passes null.
		activity.pairDevice(key, (DeviceInfo) devicesByName.get(key));
	}

}

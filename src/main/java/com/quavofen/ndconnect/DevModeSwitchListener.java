/*
 * Forwards every checked change to SettingsMainActivity.startStorageTask, so each toggle starts
 * one task, and the state travels as a string rather than a boolean.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

/**
 * Saves the "share with guests" switch of the device settings page: on sends 1, off sends 0.
 */
class DevModeSwitchListener implements CompoundButton.OnCheckedChangeListener {

	final SettingsMainActivity activity;

	DevModeSwitchListener(SettingsMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		if(isChecked) {
			activity.startStorageTask("1");
		} else {
			activity.startStorageTask("0");
		}
	}
}

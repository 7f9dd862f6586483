/*
 * Validates the name field before saving. An empty name shows the length-limit dialog and an
 * unchanged name does nothing. Only a changed, non-empty name is passed to activity.savePassword.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class DeviceNameSaveClickListener implements View.OnClickListener {

	final SettingsGeneralActivity activity;

	DeviceNameSaveClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.deviceNameField.getText().length() == 0) {
			DialogUtils.showDialog(activity.context, "", activity.getString(R.string.device_name_limit), null);
		} else if (!activity.deviceNameField.getText().toString().equals(activity.storage.name)) {
			activity.savePassword(activity.deviceNameField.getText().toString());
		}
	}
}

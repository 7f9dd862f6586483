/*
 * Guards the firmware download. It needs a non-empty admin password and a known download URL, each
 * missing piece shows its own dialog, and the empty-password check comes first.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class FwuPasswordClickListener implements View.OnClickListener {

	final SettingsFWUActivity activity;

	FwuPasswordClickListener(SettingsFWUActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.adminPasswordField.getText().toString().length() == 0) {
			DialogUtils.showDialog(activity.context, "", activity.getString(R.string.admin_password_empty), null);
		} else if (activity.latestVersion == null) {
			// The archive check failed, so there is no firmware URL to download from.
			DialogUtils.showDialog(activity.context, "", activity.getString(R.string.fw_check_failed), null);
		} else {
			activity.downloadFirmware(activity.adminPasswordField.getText().toString());
		}
	}
}

/*
 * Handles the admin password button: an empty field shows an alert and stops there, otherwise the
 * text is stored in the activity's password field and then launchChooseWifi is called.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class AdminPasswordClickListener implements View.OnClickListener {

	final UnreachableBleActivity activity;
	
	AdminPasswordClickListener(UnreachableBleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		if (activity.adminPasswordInput.getText().toString().length() == 0) {
			DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.admin_password_empty), null);
		} else {
			activity.password = activity.adminPasswordInput.getText().toString();
			activity.launchChooseWifi();
		}
	}
}

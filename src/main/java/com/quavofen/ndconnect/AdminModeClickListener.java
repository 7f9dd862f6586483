/*
 * Click handler that makes the general settings screen open its password screen for the "admin"
 * role.
 */
package com.quavofen.ndconnect;

import android.view.View;

class AdminModeClickListener implements View.OnClickListener {

	final SettingsGeneralActivity activity;

	AdminModeClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openPasswordScreen("admin");
	}
}

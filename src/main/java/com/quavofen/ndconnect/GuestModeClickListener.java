/*
 * Click handler that asks the given settings activity to open its password screen for "guest".
 */
package com.quavofen.ndconnect;

import android.view.View;

class GuestModeClickListener implements View.OnClickListener {

	/**
	 * Kept for the listener's lifetime; each click forwards to this same activity instance.
	 */
	final SettingsGeneralActivity activity;

	GuestModeClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openPasswordScreen("guest");
	}
}

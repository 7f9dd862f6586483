/*
 * Click handler that only calls openFwuScreen on the general settings screen and keeps no state.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PrimaryActionClickListener implements View.OnClickListener {

	final SettingsGeneralActivity activity;

	PrimaryActionClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openFwuScreen();
	}
}

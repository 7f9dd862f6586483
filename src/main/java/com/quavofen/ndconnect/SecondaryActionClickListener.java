/*
 * Click handler that only calls openBtfScreen on the general settings screen and keeps no state.
 */
package com.quavofen.ndconnect;

import android.view.View;

class SecondaryActionClickListener implements View.OnClickListener {

	final SettingsGeneralActivity activity;

	SecondaryActionClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openBtfScreen();
	}
}

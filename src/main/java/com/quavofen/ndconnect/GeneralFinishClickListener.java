/*
 * Closes the general settings screen on click, keeping whatever result code was set before.
 */
package com.quavofen.ndconnect;

import android.view.View;

class GeneralFinishClickListener implements View.OnClickListener {

	final SettingsGeneralActivity activity;

	GeneralFinishClickListener(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

/*
 * Closes the firmware-update screen on click, keeping whatever result code was set before.
 */
package com.quavofen.ndconnect;

import android.view.View;

class FwuFinishClickListener implements View.OnClickListener {

	final SettingsFWUActivity activity;

	FwuFinishClickListener(SettingsFWUActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

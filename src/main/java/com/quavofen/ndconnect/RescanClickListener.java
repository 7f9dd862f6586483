/*
 * Starts the activity's rescan when the view it is attached to is clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class RescanClickListener implements View.OnClickListener {

	final ChooseDeviceActivity activity;

	RescanClickListener(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.rescan();
	}

}

/*
 * Closes the activity when the view it is attached to is clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

	final ChooseDeviceActivity activity;

	CloseClickListener(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}

}

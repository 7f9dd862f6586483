/*
 * Closes the given ThermoEventsActivity by finishing it when the view is clicked.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

	final ThermoEventsActivity activity;

	CloseClickListener(ThermoEventsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}

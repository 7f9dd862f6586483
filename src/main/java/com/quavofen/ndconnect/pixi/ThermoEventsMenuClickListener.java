/*
 * Click listener that forwards every click to the activity it was built with, so the menu view
 * needs no handler of its own.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class ThermoEventsMenuClickListener implements View.OnClickListener {

	final ThermoEventsActivity activity;

	ThermoEventsMenuClickListener(ThermoEventsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Delegates entirely to the activity's handler.
		activity.showMenu();
	}
}

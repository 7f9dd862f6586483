package com.quavofen.ndconnect.pixi;

import android.view.View;

class ActionClickListener2 implements View.OnClickListener {

	final ThermoEventsActivity activity;

	ActionClickListener2(ThermoEventsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Delegates entirely to the activity's handler.
		activity.showMenu();
	}
}

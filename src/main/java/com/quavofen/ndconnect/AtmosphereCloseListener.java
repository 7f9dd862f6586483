/*
 * Click handler that closes the atmosphere sensor screen by finishing the activity it was built
 * with.
 */
package com.quavofen.ndconnect;

import android.view.View;

class AtmosphereCloseListener implements View.OnClickListener {

	final AtmosphereSensorActivity activity;
	
	AtmosphereCloseListener(AtmosphereSensorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}

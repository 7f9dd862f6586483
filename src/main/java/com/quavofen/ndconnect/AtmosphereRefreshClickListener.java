/*
 * Click handler whose only action is calling stopStatusTimer on the atmosphere sensor activity it
 * holds.
 */
package com.quavofen.ndconnect;

import android.view.View;

class AtmosphereRefreshClickListener implements View.OnClickListener {

	final AtmosphereSensorActivity activity;
	
	AtmosphereRefreshClickListener(AtmosphereSensorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.stopStatusTimer();
	}
}

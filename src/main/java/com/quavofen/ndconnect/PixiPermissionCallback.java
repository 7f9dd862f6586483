/*
 * A positive choice starts associating a device; a negative choice returns to the main screen.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class PixiPermissionCallback implements DualChoiceListener {

	final ChoosePixiActivity activity;

	PixiPermissionCallback(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPositive() {
		activity.startAssociateDevice();
	}

	@Override
	public void onNegative() {
		activity.launchMainScreen();
	}

}

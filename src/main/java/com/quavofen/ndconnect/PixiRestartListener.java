/*
 * On confirmation, returns to the app's main screen.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class PixiRestartListener implements ConfirmListener {

	final ChoosePixiActivity activity;

	PixiRestartListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.launchMainScreen();
	}

}

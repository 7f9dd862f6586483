/*
 * When the guide moves on, asks the activity to open the pixi chooser screen.
 */
package com.quavofen.ndconnect;

class NewDeviceTypeScanCallback implements GuideNextCallback {

	final ChooseNewDeviceTypeActivity activity;

	NewDeviceTypeScanCallback(ChooseNewDeviceTypeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGuideNext() {
		activity.openChoosePixi();
	}

}

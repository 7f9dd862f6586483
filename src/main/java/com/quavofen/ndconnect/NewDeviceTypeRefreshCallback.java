/*
 * When the guide moves on, passes control back to the activity so it checks Bluetooth and
 * navigates from there.
 */
package com.quavofen.ndconnect;

class NewDeviceTypeRefreshCallback implements GuideNextCallback {

	final ChooseNewDeviceTypeActivity activity;

	NewDeviceTypeRefreshCallback(ChooseNewDeviceTypeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGuideNext() {
		activity.checkBluetoothAndNavigate();
	}

}

/*
 * Boolean callback that calls openWifiSettings on the activity only when the result is true; false
 * does nothing.
 */
package com.quavofen.ndconnect;

class WifiToggleListener implements BooleanCallback {

	final UnreachableWifiActivity activity;
	
	WifiToggleListener(UnreachableWifiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onResult(boolean active) {
		if (active) {
			activity.openWifiSettings();
		}
	}
}

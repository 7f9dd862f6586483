/*
 * Opens the DirectConnectActivity's Wi-Fi settings when the result is true, and does nothing on
 * false.
 */
package com.quavofen.ndconnect;

class DirectConnectResultCallback implements BooleanCallback {
	final public DirectConnectActivity activity;

	DirectConnectResultCallback(DirectConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(boolean b) {
		if (b)
			activity.openWifiSettings();
	}
}

package com.quavofen.ndconnect;

import android.view.View;

class DirectConnectBackClickListener implements View.OnClickListener {
	final public DirectConnectActivity activity;

	DirectConnectBackClickListener(DirectConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Opens the phone's Wi-Fi settings, the same exit as a successful guide result.
		activity.openWifiSettings();
	}
}

/*
 * Click handler whose only action is calling openWifiSettings on the unreachable Wi-Fi activity it
 * holds.
 */
package com.quavofen.ndconnect;

import android.view.View;

class WifiRefreshClickListener implements View.OnClickListener {

	final UnreachableWifiActivity activity;
	
	WifiRefreshClickListener(UnreachableWifiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.openWifiSettings();
	}
}

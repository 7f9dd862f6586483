/*
 * Click handler whose only action is calling showDirectLinkGuide on the unreachable Wi-Fi
 * activity.
 */
package com.quavofen.ndconnect;

import android.view.View;

class WifiNextClickListener implements View.OnClickListener {

	final UnreachableWifiActivity activity;
	
	WifiNextClickListener(UnreachableWifiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.showDirectLinkGuide();
	}
}

/*
 * Click handler that closes the Wi-Fi password screen by finishing its activity.
 */
package com.quavofen.ndconnect;

import android.view.View;

class WifiPasswordCloseListener implements View.OnClickListener {

	final WifiPasswordActivity activity;
	
	WifiPasswordCloseListener(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}

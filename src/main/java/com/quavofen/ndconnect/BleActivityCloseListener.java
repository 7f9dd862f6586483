/*
 * Click handler that closes the BLE activity by calling finish on the instance passed at
 * construction.
 */
package com.quavofen.ndconnect;

import android.view.View;

class BleActivityCloseListener implements View.OnClickListener {

	final UnreachableBleActivity activity;
	
	BleActivityCloseListener(UnreachableBleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.finish();
	}
}

/*
 * Click handler that also just calls finish on the BLE activity passed at construction.
 */
package com.quavofen.ndconnect;

import android.view.View;

class BleActivityExitListener implements View.OnClickListener {

	final UnreachableBleActivity activity;
	
	BleActivityExitListener(UnreachableBleActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.finish();
	}
}

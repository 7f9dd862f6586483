package com.quavofen.ndconnect;

import android.view.View;

class BleRetryClickListener implements View.OnClickListener {

	final UnreachableBleActivity activity;
	
	BleRetryClickListener(UnreachableBleActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		// Restarts the flow through launchAssociate(), passing the activity's current storage.
		activity.launchAssociate(activity.storage);
	}
}

package com.quavofen.ndconnect;

import android.view.View;

class DirectConnectSecondClickListener implements View.OnClickListener {
	final public DirectConnectActivity activity;

	DirectConnectSecondClickListener(DirectConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Only forwards the tap; the behavior lives in openChooseDevice().
		activity.openChooseDevice(); 
	}
}

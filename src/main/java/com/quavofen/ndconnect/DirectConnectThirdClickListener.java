package com.quavofen.ndconnect;

import android.view.View;

class DirectConnectThirdClickListener implements View.OnClickListener {
	final public DirectConnectActivity activity;

	DirectConnectThirdClickListener(DirectConnectActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Only forwards the tap; the behavior lives in showGuide().
		activity.showGuide();
	}
}

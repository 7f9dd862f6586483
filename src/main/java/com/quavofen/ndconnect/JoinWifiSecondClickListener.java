/*
 * Click listener that forwards any click to JoinWifiActivity.onSkipClicked, ignoring which view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class JoinWifiSecondClickListener implements View.OnClickListener {
	final JoinWifiActivity activity;
	
	JoinWifiSecondClickListener(final JoinWifiActivity activity) {
        super();

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.onSkipClicked();
	}

}

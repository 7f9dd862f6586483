/*
 * Click listener that forwards any click to JoinWifiActivity.onJoinClicked, ignoring which view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class JoinWifiFirstClickListener implements View.OnClickListener {
	final JoinWifiActivity activity;
	
	JoinWifiFirstClickListener(final JoinWifiActivity activity) {
        super();

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.onJoinClicked();
	}

}

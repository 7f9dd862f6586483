/*
 * Click listener that opens the device list through the launcher, with the same action as
 * LauncherFirstClickListener.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherSecondClickListener implements View.OnClickListener {
	final LauncherActivity activity;
    LauncherSecondClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.openDeviceList();
	}

}

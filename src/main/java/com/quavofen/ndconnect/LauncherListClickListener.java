/*
 * Click listener that shows device info through the launcher; it ignores which view was clicked
 * and keeps no state besides the launcher.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherListClickListener implements View.OnClickListener {
	final LauncherActivity activity;
    LauncherListClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.showDeviceInfo();
	}

}

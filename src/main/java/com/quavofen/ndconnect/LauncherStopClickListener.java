/*
 * Click listener that dismisses the launcher's connecting dialog; anything that follows the
 * dismissal is left to that activity method.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherStopClickListener implements View.OnClickListener {
	final LauncherActivity activity;
    LauncherStopClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.dismissConnectingDialog();
	}

}

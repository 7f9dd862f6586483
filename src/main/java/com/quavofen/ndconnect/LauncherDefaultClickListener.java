/*
 * Click listener that calls the launcher's openPixiMotion with a null argument, whichever view was
 * clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherDefaultClickListener implements View.OnClickListener {
	final LauncherActivity activity;

    LauncherDefaultClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.openPixiMotion(null);
	}

}

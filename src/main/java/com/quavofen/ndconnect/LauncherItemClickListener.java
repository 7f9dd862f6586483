/*
 * Click listener that opens the camera screen for the uuid carried by the message currently held
 * in the launcher's message bar.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherItemClickListener implements View.OnClickListener {
    final LauncherActivity activity;

    LauncherItemClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.openPixiCamera(activity.messageBar.getMessage().uuid);
    }
}

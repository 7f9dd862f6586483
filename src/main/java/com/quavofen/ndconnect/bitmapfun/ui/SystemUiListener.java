/*
 * Keeps the action bar in step with system UI visibility: the low-profile flag hides it and
 * clearing that flag shows it, so the activity's tap toggle drives the bar indirectly.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.app.ActionBar;
import android.view.View;

class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    final ImageDetailActivity activity;

    private final ActionBar actionBar;

    SystemUiListener(ImageDetailActivity parentActivity, ActionBar parentActionBar) {
        activity = parentActivity;
        actionBar = parentActionBar;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}

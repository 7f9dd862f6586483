/*
 * Click handler that forwards each click to the activity's exportDebugInfo, ignoring which view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class DevRefreshClickListener implements View.OnClickListener {
    final SettingsDevActivity activity;

    DevRefreshClickListener(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    public void onClick(View view) {
        activity.exportDebugInfo();
    }
}

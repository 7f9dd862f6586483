/*
 * Click handler that opens the PBU settings through openPBUSettings on the main activity; the view
 * is ignored.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainToggleClickListener implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainToggleClickListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.openPBUSettings();
    }
}

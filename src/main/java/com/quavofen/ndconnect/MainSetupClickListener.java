/*
 * Click handler that calls openDevSettings on the settings main activity for any clicked view.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainSetupClickListener implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainSetupClickListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.openDevSettings();
    }
}

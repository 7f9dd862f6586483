/*
 * Click handler that opens the main activity's Wi-Fi settings through openWiFiSettings; the
 * clicked view is not used.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainButtonClickListener implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainButtonClickListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.openWiFiSettings();
    }
}

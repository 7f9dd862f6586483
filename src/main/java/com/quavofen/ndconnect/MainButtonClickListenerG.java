/*
 * Click handler that calls openCBUSettings on the settings main activity; the clicked view is not
 * used.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainButtonClickListenerG implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainButtonClickListenerG(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.openCBUSettings();
    }
}

/*
 * Click handler that opens general settings through the main activity's openGeneralSettings; the
 * clicked view is ignored.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainButtonClickListenerF implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainButtonClickListenerF(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.openGeneralSettings();
    }
}

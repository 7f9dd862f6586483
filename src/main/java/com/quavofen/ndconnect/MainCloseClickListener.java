/*
 * Click handler that closes the settings main screen by finishing its activity, whatever view was
 * clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainCloseClickListener implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainCloseClickListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}

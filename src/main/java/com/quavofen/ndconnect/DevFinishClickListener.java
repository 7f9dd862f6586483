/*
 * Click handler that closes the owning SettingsDevActivity through finish, without setting a
 * result code.
 */
package com.quavofen.ndconnect;

import android.view.View;

class DevFinishClickListener implements View.OnClickListener {
    final SettingsDevActivity activity;

    DevFinishClickListener(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}

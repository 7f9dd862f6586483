/*
 * Click handler that passes every click to the activity's countDevTap, so tap counting lives in
 * the activity.
 */
package com.quavofen.ndconnect;

import android.view.View;

class MainDialogClickListener implements View.OnClickListener {
    final SettingsMainActivity activity;

    MainDialogClickListener(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.countDevTap();
    }
}

/*
 * Click handler that opens the auto-backup time picker through the owning SettingsCBUActivity.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CbuActionClickListener implements View.OnClickListener {
    final SettingsCBUActivity activity;

    CbuActionClickListener(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onClick(View view) {
        activity.showTimePicker();
    }
}

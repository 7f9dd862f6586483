/*
 * Click handler bound to one SettingsBTFActivity. The clicked view is never read, so it can be
 * attached to any close control.
 */
package com.quavofen.ndconnect;

import android.view.View;

/**
 * Closes the owning SettingsBTFActivity on click; no result is set here.
 */
class BtfFinishClickListener implements View.OnClickListener {
    final SettingsBTFActivity activity;

    BtfFinishClickListener(SettingsBTFActivity settingsbtfactivity) {
        activity = settingsbtfactivity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}

package com.quavofen.ndconnect;

import android.view.View;

/**
 * Closes the owning SettingsBTFActivity on click; no result is set here.
 */
class FinishClickListener3 implements View.OnClickListener {
    final SettingsBTFActivity activity;

    FinishClickListener3(SettingsBTFActivity settingsbtfactivity) {
        activity = settingsbtfactivity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}

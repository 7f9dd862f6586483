/*
 * Switch listener that passes the new state to the activity's uploadUrl as the string "1" when
 * checked and "0" when unchecked.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

class DevCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsDevActivity activity;

    DevCheckedChangeListener(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        if (flag)
            activity.uploadUrl("1");
        else
            activity.uploadUrl("0");
    }
}

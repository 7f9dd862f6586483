/*
 * Reacts to the auto-backup switch by saving its state through the settings activity. When the
 * switch is on, it shows the time row and schedules the next backup; when off, it hides the row.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

class AutoBackupCheckListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsCBUActivity activity;

    AutoBackupCheckListener(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        activity.saveAutoBackup(flag);
        if (flag) {
            // 0 is View.VISIBLE. The 8 in the else branch is View.GONE, which also frees the row's
            // layout space.
            activity.autoTimeLayout.setVisibility(0);
            AutoBackupScheduler autobackupscheduler = new AutoBackupScheduler(
                    activity.context);
            autobackupscheduler.scheduleNextBackup();
        } else {
            activity.autoTimeLayout.setVisibility(8);
        }
    }
}

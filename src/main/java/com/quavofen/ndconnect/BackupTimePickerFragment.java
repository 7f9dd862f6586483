/*
 * Dialog fragment that shows a 24-hour time picker seeded from the settings activity's saved
 * auto-backup hour and minute. When a time is set, it saves the time, refreshes the summary text
 * and reschedules the next backup.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class BackupTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    SettingsCBUActivity activity;

    /**
     * The no-argument constructor lets the framework recreate the fragment; the activity reference
     * is then restored in onAttach.
     */
    public BackupTimePickerFragment() {
    }

    BackupTimePickerFragment(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    @Override
    public void onAttach(Activity attached) {
        super.onAttach(attached);
        // Only a SettingsCBUActivity host replaces the reference. Any other host leaves activity
        // as it was, which may be null.
        if (attached instanceof SettingsCBUActivity) {
            activity = (SettingsCBUActivity) attached;
        }
    }

    public Dialog onCreateDialog(Bundle bundle) {
        TimePickerDialog timepickerdialog = new TimePickerDialog(activity.context, this, activity.getAutoBackupHour(), activity.getAutoBackupMinute(), true);
        return timepickerdialog;
    }

    public void onTimeSet(TimePicker timepicker, int hour, int minute) {
        activity.saveAutoBackupTime(hour, minute);
        // The hour and minute are read back through the activity's getters after saving, not taken
        // from the callback arguments. The text therefore shows what the getters return, formatted
        // by auto_backup_time_desc.
        activity.autoTimeText.setText(String.format(getString(R.string.auto_backup_time_desc), Integer.valueOf(activity.getAutoBackupHour()), Integer.valueOf(activity.getAutoBackupMinute())));
        AutoBackupScheduler autobackupscheduler = new AutoBackupScheduler(activity.context);
        autobackupscheduler.scheduleNextBackup();
    }
}

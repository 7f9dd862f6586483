/*
 * Click listener that starts photo backup for the device at currentIndex, showing a yes/no warning
 * first when the "pbu_all_warning" key is absent from default shared preferences; the Yes answer
 * then starts backup through PbuWarningConfirmListener.
 */
package com.quavofen.ndconnect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

class PbuWarningClickListener implements View.OnClickListener {
	final LauncherActivity activity;
    PbuWarningClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.context);
		// the warning is shown only once, before the first backup
		if (!preferences.contains("pbu_all_warning")) {
      // The key is stored before the dialog appears, so answering No still suppresses the warning,
      // and later clicks go straight to backup.
      preferences.edit().putBoolean("pbu_all_warning", true).apply();
      NdLog.logDebug("LauncherActivity", "Create KEY_PBU_ALL_WARNING");
      DialogUtils.showConfirm(activity.context, "", activity.getString(R.string.pbu_all_warning), activity.getString(R.string.yes), activity.getString(R.string.no), new PbuWarningConfirmListener(this));
		} else {
    	activity.startPhotoBackup(DeviceManager.associatedList.get(activity.currentIndex).device.uuid);
		}
	}

}

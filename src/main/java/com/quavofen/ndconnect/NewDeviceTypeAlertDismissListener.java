/*
 * On confirmation, writes false under the choose-new-device-type alert key in the default shared
 * preferences; commit() writes synchronously on the calling thread.
 */
package com.quavofen.ndconnect;

import android.preference.PreferenceManager;

import com.quavofen.ndconnect.util.ConfirmListener;

class NewDeviceTypeAlertDismissListener implements ConfirmListener {

	final ChooseNewDeviceTypeActivity activity;

	NewDeviceTypeAlertDismissListener(ChooseNewDeviceTypeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		PreferenceManager.getDefaultSharedPreferences(activity.context).edit()
				.putBoolean("Alert_ChooseNewDeviceTypeActivity", false)
				.commit();
	}

}

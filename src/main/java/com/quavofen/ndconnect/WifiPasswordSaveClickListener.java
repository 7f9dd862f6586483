/*
 * Checks the Wi-Fi form on save and picks how the configuration is sent. A new network needs a
 * non-empty name, read into ssid. Any security other than "none" needs a non-empty passphrase
 * matching its confirmation. Each failed check shows one alert and returns. With reachable or
 * remote storage it starts the network config task, and with BLE storage it starts a fresh BLE
 * attempt.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class WifiPasswordSaveClickListener implements View.OnClickListener {

	final WifiPasswordActivity activity;
	
	WifiPasswordSaveClickListener(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		if (activity.isNewNetwork) {
			activity.ssid = activity.wifiNameInput.getText().toString();
			
			if (activity.ssid.length() == 0) {
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.wifi_name_empty), null);
				return;
			}
		}
		
		// With security "none", passphrase is not read and keeps whatever value the activity
		// already holds.
		if (!activity.security.equals("none")) {
			activity.passphrase = activity.passwordInput.getText().toString();
			String confirmPassword = activity.confirmPasswordInput.getText().toString();
			
			if (activity.passphrase.length() == 0) {
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.wifi_password_empty), null);
				return;
			}
			
			if (!activity.passphrase.equals(confirmPassword)) {
				DialogUtils.showAlertDialog(activity.context, "", activity.getString(R.string.password_mismatch), null);
				return;
			}
		}
		
		// Configure over the network when reachable, otherwise over BLE
		if (activity.storage.isLocalReachable() || activity.storage.isRemote()) {
			activity.startConfigTask(activity.ssid, activity.security, activity.passphrase, activity.bssid);
		} else if (activity.storage.isBle()) {
			activity.progressDialog.show();
			// A fresh BleCallbackHandler starts this BLE attempt with new retry counters and state.
			activity.device = new BleCallbackHandler();
			activity.device.address = activity.storage.bleAddress;
			activity.showProgress(activity.storage.bleAddress);
		}
	}
}

/*
 * Renames the device through SystemCommands.setDeviceName on a background thread while a "saving"
 * dialog is shown. On success, the message depends on the activity's busy flag, which
 * GeneralVersionCheckTask sets from the device's software version. Either confirm callback then
 * finishes the screen with result 96. An authorization failure finishes the screen at once with
 * result -100, the same code the version-check tasks use. Any other failure shows a save error and
 * leaves the screen open.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class DeviceRenameTask extends AsyncTask<String, Integer, Boolean> {

	private ProgressDialog progressDialog;
	private boolean authFailed;

	final SettingsGeneralActivity activity;

	DeviceRenameTask(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = ProgressDialogs.createProgressDialog(activity.context, "", activity.getString(R.string.saving), false, null);
		progressDialog.show();

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		return saveDeviceName(param);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showSaveResult(result);
	}

	protected Boolean saveDeviceName(String... param) {
		// Stays false on I/O or parse errors, so those cases share the generic save-error dialog.
		boolean result = false;

		SystemCommands systemCommands = new SystemCommands();
		try {
			result = systemCommands.setDeviceName(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort, param[0]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			authFailed = true;
			e.printStackTrace();
		}

		return result;
	}

	protected void showSaveResult(Boolean result) {
		progressDialog.dismiss();

		if (result) {
			if (activity.busy) {
				DialogUtils.showDialog(activity.context, "", activity.getString(R.string.device_rename_success), new RenameSuccessCallback(this));
			} else {
				DialogUtils.showDialog(activity.context, activity.getString(R.string.device_rename_success), activity.getString(R.string.restart_to_take_effect), new RenameRestartCallback(this));
			}
		} else {
			if (authFailed) {
				activity.setResult(-100);
				activity.finish();
			} else {
				DialogUtils.showDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			}
		}

		super.onPostExecute(result);
	}
}

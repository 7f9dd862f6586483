/*
 * Associates the app with a storage device using two credential strings and, on success, stores
 * the returned role and token in the local database. doInBackground calls
 * SecurityCommands.associateDevice with the activity's storage uuid, ip and port. onPostExecute
 * closes the activity's shared progress dialog. It then either reports the failure or writes the
 * device row and moves on to Wi-Fi joining or the launcher.
 */
package com.quavofen.ndconnect;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.AssociationInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class AssociateSaveTask extends AsyncTask<String, Integer, AssociationInfo> {

	/**
	 * Set on the worker thread only when the device rejects the credentials, then read in
	 * onPostExecute. This lets a wrong password be told apart from a network or parse failure,
	 * though both return null.
	 */
	private boolean authFailed;

	final AssociateActivity activity;

	AssociateSaveTask(AssociateActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		activity.progressDialog.show();

		super.onPreExecute();
	}

	@Override
	protected AssociationInfo doInBackground(String... param) {
		return requestAuthToken(param);
	}

	@Override
	protected void onPostExecute(AssociationInfo result) {
		showAuthResult(result);
	}

	protected AssociationInfo requestAuthToken(String... param) {
		AssociationInfo associationInfo = null;
		SecurityCommands securityCommands = new SecurityCommands();

		try {
			// param[0] and param[1] are forwarded in this order, so callers must pass at least two
			// strings.
			associationInfo = securityCommands.associateDevice(activity.deviceHelper, activity.storage.uuid, activity.storage.ip, String.valueOf(activity.storage.port), param[0], param[1]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			authFailed = true;
			e.printStackTrace();
		}

		return associationInfo;
	}

	protected void showAuthResult(AssociationInfo associationInfo) {
		activity.progressDialog.dismiss();

		if (associationInfo == null) {
			if (authFailed) {
				DialogUtils.showDialog(activity.context, activity.getString(R.string.password_incorrect), activity.getString(R.string.re_enter_password), null);
			} else {
				DialogUtils.showDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
			}
		} else {
			NdLog.logDebug("AssociateActivity", "role:" + associationInfo.role);
			NdLog.logDebug("AssociateActivity", "auth_token received");
			String role = associationInfo.role;
			String auth_token = associationInfo.authToken;

			// The database is cleared before the new row is written. The row copies uuid, name,
			// type and capability flag from the activity's storage, plus the role and token the
			// device returned.
			activity.database.clearStorage();
			ContentValues values = new ContentValues();
			values.put("uuid", activity.storage.uuid);
			values.put("name", activity.storage.name);
			values.put("device_type", activity.storage.deviceType);
			values.put("capability_flag", activity.storage.capabilityFlag);
			values.put("role", role);
			values.put("auth_token", auth_token);
			activity.database.addOrUpdateNextDrive(values);
			// Reload the associated list so the launcher and discovery know the new device.
			activity.database.refresh();
			activity.database.close();

			// When no password was needed, the flow goes on to Wi-Fi joining; otherwise the
			// launcher opens with the returned role.
			if (!activity.needsPassword) {
				activity.openJoinWifi();
			} else {
				activity.openLauncher(role);
			}
		}

		super.onPostExecute(associationInfo);
	}
}

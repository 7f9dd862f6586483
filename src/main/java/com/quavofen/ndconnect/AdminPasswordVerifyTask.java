/*
 * Checks on a background thread whether a typed password authenticates with the "admin" role,
 * while a cancellable progress dialog is shown. doInBackground sends the first parameter to
 * SecurityCommands.authenticate along with the activity's helper, storage uuid and device address.
 * onPostExecute closes the dialog. On success it passes the admin password field text on to
 * activity.verifyPassword; otherwise it shows a permission-denied error.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class AdminPasswordVerifyTask extends AsyncTask<String, Integer, Boolean> {

	private ProgressDialog progressDialog;

	final SettingsFWUActivity activity;

	AdminPasswordVerifyTask(SettingsFWUActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// The cancel callback and the Cancel button both call cancel(true). AsyncTask then skips
		// onPostExecute, so showVerifyResult never runs for a cancelled check.
		progressDialog = ProgressDialogs.createProgressDialog(activity.context, "", activity.context.getString(R.string.password_verify), true, new VerifyCancelCallback(this));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.context.getString(R.string.cancel), new VerifyCancelClickListener(this));
		progressDialog.show();

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		return verifyPassword(param);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showVerifyResult(result);
	}

	protected Boolean verifyPassword(String... param) {
		// Any I/O, parse or authorization failure leaves this false. A password that works but
		// returns a role other than "admin" is also refused.
		boolean result = false;

		SecurityCommands securityCommands = new SecurityCommands();
		try {
			if (securityCommands.authenticate(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort, param[0]).role.equals("admin")) {
				result = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected void showVerifyResult(Boolean result) {
		progressDialog.dismiss();

		if (result) {
			activity.verifyPassword(activity.adminPasswordField.getText().toString());
		} else {
			DialogUtils.showDialog(activity.context, 
					activity.getString(R.string.error), 
					activity.getString(R.string.permission_denied), null);
		}

		super.onPostExecute(result);
	}
}

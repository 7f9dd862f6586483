/*
 * Background task that sends a Wi-Fi station configuration through WifiStaCommands.setStaConfig,
 * using the activity's helper, the stored uuid, ip and port, plus four string arguments. The
 * progress dialog is shown before the work and dismissed after it. An IOException, XML parse error
 * or UnauthorizedException is printed and becomes false, so onPostExecute sees only success or
 * failure.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class SaveConfigTask extends AsyncTask<String, Void, Boolean> {

	final WifiPasswordActivity activity;
	
	SaveConfigTask(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		activity.progressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... args) {
		try {
			// Expects at least four args, passed in order as the last four setStaConfig
			// parameters; with fewer, indexing throws ArrayIndexOutOfBoundsException.
			return new WifiStaCommands().setStaConfig(activity.helper, activity.storage.uuid, activity.ip, activity.port, args[0], args[1], args[2], args[3]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		activity.progressDialog.dismiss();
		// Only a saved configuration finishes the activity and opens the launcher; a failure is
		// reported and the page stays open.
		if (result) {
			activity.finishAndOpenLauncher();
		} else {
			DialogUtils.showAlert(activity.context, "", activity.getString(R.string.save_config_error), null);
		}
		super.onPostExecute(result);
	}
}

/*
 * Changes the device's signaling host from the developer DNS screen and, on success, points the
 * app's cloud client at the new DNS address. The progress dialog is built once in the constructor,
 * and cancelling it cancels the task. changeDns accepts only the listed host names; any other host
 * returns false without contacting the device. On success the screen is updated and
 * RestartAppCallback asks for an app restart.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class SignalingDnsTask extends AsyncTask<String, Integer, Boolean> {

	private String signalingHost;
	private String dnsAddress;
	/**
	 * The worker thread stores host and address only for accepted hosts. showResult reads them
	 * only on success, so they are always set when used.
	 */
	private final ProgressDialog progressDialog;

	final SettingsDevDNSActivity activity;

	public SignalingDnsTask(SettingsDevDNSActivity activity) {
		this.activity = activity;

		progressDialog = new ProgressDialog(activity.context, 0);
		progressDialog.setMessage("Set Signaling DNS");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new SignalingDnsCancelListener(this));
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		return changeDns(param);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	protected Boolean changeDns(String... param) {
		boolean result = false;

		// param[0] is the host and param[1] the DNS address. An unlisted host counts as failure
		// and shows the same error as a failed request.
		if ("signaling.cloud.example".equals(param[0])
				|| "signaling.cloud.example".equals(param[0])
				|| "newsignaling.cloud.example".equals(param[0])) {
			try {
				signalingHost = param[0];
				dnsAddress = param[1];
				SystemCommands systemCommands = new SystemCommands();
				result = systemCommands.setSignalingDns(activity.helper,
						activity.storage.uuid, activity.deviceName,
						activity.deviceId, param[0]);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (UnauthorizedException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	protected void showResult(Boolean result) {
		progressDialog.dismiss();

		if (result) {
			activity.cloudClient.setSignalingDNS(dnsAddress);
			activity.stopStatusTimer();
			activity.showDeviceDns(signalingHost);
			activity.updateRadioGroup(signalingHost, dnsAddress);
			DialogUtils.showDialog(activity.context, "",
					"Device's DNS changed. You need to restart this App.",
					new RestartAppCallback(this));
		} else {
			DialogUtils.showDialog(activity.context, "Error",
					"Failed to change the device's DNS", null);
		}
	}
}

/*
 * Downloads the latest firmware to the app's external cache, then uploads it to the device, all
 * behind one horizontal progress dialog. The download covers 0 to 50 percent of the bar and the
 * upload 50 to 100. Cancelling from the dialog raises the helper's cancel flags and cancels the
 * task, so onCancelled closes the dialog instead of a result message appearing.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class FirmwareUploadTask extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * FileProgressListener and DeviceUploadProgressListener read and write these fields to compute
	 * the shown percent. lastPercent starts at 0 and only ever increases.
	 */
	long totalBytes;
	long uploadedBytes;
	int lastPercent;
	ProgressDialog progressDialog;

	final SettingsFWUActivity activity;

	FirmwareUploadTask(SettingsFWUActivity activity) {
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Cleared before each run, because UploadCancelClickListener sets both flags on the shared
		// helper and nothing else here resets them.
		activity.helper.setDownloadCancelled(false);
		activity.helper.setUploadCancelled(false);
		
		progressDialog = ProgressDialogs.createHorizontalProgressDialog(activity.context, "", activity.context.getString(R.string.uploading));
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.context.getString(R.string.cancel), new UploadCancelClickListener(this));
		progressDialog.show();
		
		progressDialog.setProgress(0);

		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		return uploadFirmware(param);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showUploadResult(result);
	}
	
	@Override
	protected void onCancelled() {
		progressDialog.dismiss();
		
		super.onCancelled();
	}

	protected Boolean uploadFirmware(String... param) {
		boolean result = false;

		try {
			SystemCommands systemCommands = new SystemCommands();
			// Download and upload each count for half of the overall progress
			totalBytes = activity.latestSize * 2;
			File firmwareFile = new File(activity.context.getExternalCacheDir(), "NXTDRVUPD.BIN");
			activity.helper.downloadFromUrl(activity.latestVersion, firmwareFile, new FileProgressListener(this));
			// The whole download is counted as done from here on, so upload progress starts at the
			// halfway mark.
			uploadedBytes += activity.latestSize;
			if (!firmwareFile.exists()) {
				NdLog.logError("SettingsFWUActivity", "Firmware file does not exist.");
			} else {
				// The cached file is deleted only when updateFirmware returns normally; an
				// exception skips the delete.
				result = systemCommands.updateFirmware(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort, param[0], firmwareFile, new DeviceUploadProgressListener(this));
				firmwareFile.delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return result;
	}

	protected void showUploadResult(Boolean result) {
		progressDialog.dismiss();
		
		if (result) {
			DialogUtils.showDialog(activity.context, activity.getString(R.string.success), activity.getString(R.string.fw_upload_success), new UploadSuccessCallback(this));
		} else {
			DialogUtils.showDialog(activity.context, activity.getString(R.string.error), activity.getString(R.string.fw_upload_failed), null);
		}

		super.onPostExecute(result);
	}
}

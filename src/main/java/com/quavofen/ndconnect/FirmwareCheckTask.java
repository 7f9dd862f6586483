/*
 * Fetches the latest firmware archive entry for the storage model and copies its fields into the
 * firmware-update screen. fetchArchive runs ArchiveCommands.fetchArchive off the main thread and
 * turns I/O or JSON syntax errors into null. showArchive then fills latestSize, latestVersion and
 * firmwareInfo, which FirmwareUploadTask and PlugFirmwareCheckTask read later. Only a parsed
 * version reaches activity.checkUpdate; every other path marks the check button as failed.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.ArchiveCommands;
import com.quavofen.ndconnect.jsonparser.ArchiveJsonParser.ArchiveResponse;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;

class FirmwareCheckTask extends AsyncTask<Void, Integer, ArchiveResponse> {

	final SettingsFWUActivity activity;

	FirmwareCheckTask(SettingsFWUActivity activity) {
		this.activity = activity;
	}

	@Override
	protected ArchiveResponse doInBackground(Void... param) {
		return fetchArchive(param);
	}

	@Override
	protected void onPostExecute(ArchiveResponse result) {
		showArchive(result);
	}

	protected ArchiveResponse fetchArchive(Void... param) {
		ArchiveResponse archiveResponse = null;

		try {
			ArchiveCommands archiveCommands = new ArchiveCommands();
			archiveResponse = archiveCommands.fetchArchive(activity.helper, activity.storage.model);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (com.google.gson.JsonSyntaxException e) {
			e.printStackTrace();
		}

		return archiveResponse;
	}

	protected void showArchive(ArchiveResponse archiveResponse) {
		if (archiveResponse == null) {
			activity.checkButton.setText(R.string.fw_check_failed);
		} else {
			NdLog.logDebug("SettingsFWUActivity", "name: " + archiveResponse.name);
			NdLog.logDebug("SettingsFWUActivity", "version: " + archiveResponse.version);
			NdLog.logDebug("SettingsFWUActivity", "url: " + archiveResponse.url);
			NdLog.logDebug("SettingsFWUActivity", "size: " + archiveResponse.size);

			// Each field is optional, and a missing size or url leaves the activity's earlier
			// value untouched.
			if (archiveResponse.size != null) {
				// The size arrives as a decimal string. It feeds the shown size and also the
				// doubled byte total that drives upload progress.
				activity.latestSize = Long.parseLong(archiveResponse.size);
				activity.latestSizeText.setText(activity.getString(R.string.fw_latest_size) + FileUtil.formatFileSize(activity.context, activity.latestSize));
			}

			if (archiveResponse.url != null) {
				// latestVersion holds the download URL, not a version string. FirmwareUploadTask
				// passes it to downloadFromUrl, and FwuPasswordClickListener refuses to start
				// while it is null.
				activity.latestVersion = archiveResponse.url;
			}

			if (archiveResponse.version != null) {
				activity.latestVersionText.setText(activity.getString(R.string.fw_latest_version) + archiveResponse.version);
				activity.firmwareInfo = FileSizeCalculator.parseVersion(archiveResponse.version);

				if (activity.firmwareInfo == null) {
					activity.checkButton.setText(R.string.fw_check_failed);
				} else {
					activity.checkUpdate();
				}
			} else {
				activity.checkButton.setText(R.string.fw_check_failed);
			}
		}

		super.onPostExecute(archiveResponse);
	}
}

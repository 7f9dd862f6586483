/*
 * Reads the device info on a background thread and uses its software version to set the screen's
 * busy flag. DeviceRenameTask later reads that flag to pick its success message. An authorization
 * failure finishes the screen with result -100; other failures are ignored and leave busy
 * unchanged.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class GeneralVersionCheckTask extends AsyncTask<Void, Integer, DeviceInfo> {

	private boolean authFailed;

	final SettingsGeneralActivity activity;

	GeneralVersionCheckTask(SettingsGeneralActivity activity) {
		this.activity = activity;
	}

	@Override
	protected DeviceInfo doInBackground(Void... param) {
		return fetchPlugInfo(param);
	}

	@Override
	protected void onPostExecute(DeviceInfo result) {
		showPlugInfo(result);
	}

	protected DeviceInfo fetchPlugInfo(Void... param) {
		DeviceInfo deviceInfo = null;
		InfoCommands infoCommands = new InfoCommands();

		try {
			deviceInfo = infoCommands.getDeviceInfo(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			authFailed = true;
			e.printStackTrace();
		}

		return deviceInfo;
	}

	protected void showPlugInfo(DeviceInfo deviceInfo) {
		// Without authFailed, a null result means an I/O or parse error, and the screen stays open
		// with no message.
		if (deviceInfo == null) {
			if (authFailed) {
				activity.setResult(-100);
				activity.finish();
			}
		} else {
			NdLog.logDebug("SettingsGeneralActivity", "api: " + deviceInfo.api);
			NdLog.logDebug("SettingsGeneralActivity", "software: " + deviceInfo.software);
			NdLog.logDebug("SettingsGeneralActivity", "build: " + deviceInfo.build);

			if (deviceInfo.software != null) {
				Version plugInfo = FileSizeCalculator.parseVersion(deviceInfo.software);
				if (plugInfo != null) {
					// busy takes the isGreaterOrEqual result of comparing the parsed software
					// version against 2.0.387. A missing or unparsable version leaves the earlier
					// value.
					activity.busy = FileSizeCalculator.isGreaterOrEqual(plugInfo, FileSizeCalculator.parseVersion("2.0.387"));
				}
			}
		}

		super.onPostExecute(deviceInfo);
	}
}

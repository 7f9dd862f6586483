/*
 * Reads the device's current software version and compares it with the latest firmware found by
 * FirmwareCheckTask to decide what the check button shows. The query runs off the main thread. An
 * authorization failure marks the check failed and finishes the screen with result -100. A missing
 * or unparsable version also marks it failed. activity.firmwareInfo is passed straight into the
 * comparison with no null check, so it must already be parsed when this runs.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;
import android.view.View;

import com.quavofen.ndconnect.command.InfoCommands;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.DeviceInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class PlugFirmwareCheckTask extends AsyncTask<Void, Integer, DeviceInfo> {

	private boolean authFailed;

	final SettingsFWUActivity activity;

	PlugFirmwareCheckTask(SettingsFWUActivity activity) {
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
		if (deviceInfo == null) {
			if (authFailed) {
				activity.checkButton.setText(R.string.fw_check_failed);
				activity.setResult(-100);
				activity.finish();
			} else {
				activity.checkButton.setText(R.string.fw_check_failed);
			}
		} else {
			NdLog.logDebug("SettingsFWUActivity", "api: " + deviceInfo.api);
			NdLog.logDebug("SettingsFWUActivity", "software: " + deviceInfo.software);
			NdLog.logDebug("SettingsFWUActivity", "build: " + deviceInfo.build);

			if (deviceInfo.software != null) {
				activity.plugVersionText.setText(activity.getString(R.string.fw_plug_version) + deviceInfo.software);
				Version plugInfo = FileSizeCalculator.parseVersion(deviceInfo.software);
				if (plugInfo == null) {
					activity.checkButton.setText(R.string.fw_check_failed);
				} else {
					// When the latest firmware is newer, the button is hidden. When it is not, the
					// "dev" preference also hides it; only otherwise is it labelled up to date.
					if (FileSizeCalculator.isGreaterThan(activity.firmwareInfo, plugInfo)) {
						activity.checkButton.setVisibility(View.GONE);
					} else {
						// The preference defaults to false, so without a stored "dev" value an
						// equal or older latest firmware reads as up to date.
						if (activity.preferences.getBoolean("dev", false)) {
							activity.checkButton.setVisibility(View.GONE);
						} else {
							activity.checkButton.setText(R.string.fw_up_to_date);
						}
					}
				}
			} else {
				activity.checkButton.setText(R.string.fw_check_failed);
			}
		}

		super.onPostExecute(deviceInfo);
	}
}

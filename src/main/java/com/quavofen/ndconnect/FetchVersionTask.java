/*
 * Reads the device's info on a background thread with InfoCommands.getDeviceInfo and, on the UI
 * thread, uses its software version to set the activity's scanning and connected flags. Any
 * failure returns null. An UnauthorizedException also sets authFailed, which makes
 * handleVersionResult set result -100 and finish the activity. After that, the activity either
 * shows the hidden-SSID switch and starts a Wi-Fi scan or, if it is not paused, refreshes the
 * hidden-SSID state.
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

class FetchVersionTask extends AsyncTask<Void, Void, DeviceInfo> {
    final SettingsWiFiActivity activity;

    private boolean authFailed;

    @Override
    protected DeviceInfo doInBackground(Void... params) {
        return fetchVersion(params);
    }

    @Override
    protected void onPostExecute(DeviceInfo result) {
        handleVersionResult(result);
        super.onPostExecute(result);
    }

	protected DeviceInfo fetchVersion(Void[] params) {

		DeviceInfo result = null;

        try {
            InfoCommands commands = new InfoCommands();
            result = commands.getDeviceInfo(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port);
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

    protected void handleVersionResult(DeviceInfo info) {
    	if(info == null) {
            if(authFailed) {
                activity.setResult(-100);
                activity.finish();
            }
    	} else {
            NdLog.logDebug("SettingsWiFiActivity", "api: " + info.api);
            NdLog.logDebug("SettingsWiFiActivity", "software: " + info.software);
            NdLog.logDebug("SettingsWiFiActivity", "build: " + info.build);
            // The two flags change only when the software string parses to a version; a null or
            // unparsable version leaves them at whatever values the activity already holds.
            if(info.software != null) {
            	Version current = FileSizeCalculator.parseVersion(info.software);
            	if(current != null) {
            		activity.scanning = FileSizeCalculator.isGreaterOrEqual(current, FileSizeCalculator.parseVersion("2.0.371"));
            		activity.connected = FileSizeCalculator.isGreaterOrEqual(current, FileSizeCalculator.parseVersion("2.0.387"));
            	}
            }
    	}
    	// Reached on every path, including a null result, so the follow-up step is chosen from the
    	// flags as they stand after any update above.
    	if(activity.scanning) {
			activity.hideSsidSwitch.setVisibility(View.VISIBLE);
			activity.startWifiScan();
    	} else if(!activity.paused) {
            activity.updateHideSsid();
    	}
	}

    FetchVersionTask(SettingsWiFiActivity activity) {
	this.activity = activity;
    }
}

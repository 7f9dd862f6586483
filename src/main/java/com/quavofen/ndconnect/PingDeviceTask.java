/*
 * Asks the device to start a Wi-Fi scan in the background through WifiStaCommands.startScan.
 * Afterwards, unless the activity is paused, it posts the activity's scanRunnable on its handler
 * three seconds later, whether startScan succeeded or not.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class PingDeviceTask extends AsyncTask<Void, Void, Boolean> {
    final SettingsWiFiActivity activity;

    @Override
    protected Boolean doInBackground(Void... params) {
        return pingDevice(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handlePingResult(result);
        super.onPostExecute(result);
    }

    protected Boolean pingDevice(Void[] params) {
        Boolean result = false;

        try {
            WifiStaCommands commands = new WifiStaCommands();
            result = commands.startScan(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected void handlePingResult(Boolean result) {
		// The paused check keeps scanRunnable from being queued again for a paused activity;
		// postDelayed takes milliseconds, so 3000L is three seconds.
		if(!activity.paused) {
			activity.handler.postDelayed(activity.scanRunnable, 3000L);
		}
    }

    PingDeviceTask(SettingsWiFiActivity activity) {
	this.activity = activity;
    }
}

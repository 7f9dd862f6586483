/*
 * Fetches the device's hidden-SSID setting in the background through
 * WifiHiddenSsidCommands.getHiddenSsid and mirrors it into the activity's hideSsidSwitch on the UI
 * thread. A null result with authFailed set ends the activity with result -100; any other null
 * result leaves the switch untouched. In every case an unpaused activity then calls
 * updateHideSsid.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiHiddenSsidCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.HiddenSsidInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class FetchWifiStateTask extends AsyncTask<Void, Void, HiddenSsidInfo> {
    final SettingsWiFiActivity activity;

    private boolean authFailed;

    @Override
    protected HiddenSsidInfo doInBackground(Void... params) {
        return fetchWifiState(params);
    }
    
    protected HiddenSsidInfo fetchWifiState(Void[] params) {

        HiddenSsidInfo response = null;

        try {
            WifiHiddenSsidCommands commands = new WifiHiddenSsidCommands();
            response = commands.getHiddenSsid(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            authFailed = true;
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(HiddenSsidInfo result) {
        handleWifiState(result);
        super.onPostExecute(result);
    }

    protected void handleWifiState(HiddenSsidInfo response) {
        if(response == null) {
            if(authFailed) {
                activity.setResult(-100);
                activity.finish();
            }
        } else {
        	activity.hideSsidSwitch.setEnabled(true);
			// The listener is detached while the switch is set from the device value, so the
			// change does not fire hideSsidListener and write the same value back; it is
			// reattached afterwards.
			activity.hideSsidSwitch.setOnCheckedChangeListener(null);
            // Only "0" and "1" move the switch; any other value leaves its checked state as it
            // was.
            if(response.value.equals("0")) {
                activity.hideSsidSwitch.setChecked(false);
            } else if(response.value.equals("1")){
                activity.hideSsidSwitch.setChecked(true);
            }
			activity.hideSsidSwitch.setOnCheckedChangeListener(activity.hideSsidListener);
		}

        if(!activity.paused) {
            activity.updateHideSsid();
        }
    }

    FetchWifiStateTask(SettingsWiFiActivity activity) {
	this.activity = activity;
    }
}

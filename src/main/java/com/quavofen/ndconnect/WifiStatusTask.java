/*
 * Reads the device's Wi-Fi station status in the background with WifiStaCommands.getWifiStatus and
 * writes a state label and a network name into the activity's views. Any exception, including
 * UnauthorizedException, yields null, which shows the network_not_selected text and an empty
 * status. Once the views are set, an unpaused activity calls loadCurrentWifi.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiStaCommands;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.WifiStatus;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class WifiStatusTask extends AsyncTask<Void, Void, WifiStatus> {
    final SettingsWiFiActivity activity;

    @Override
    protected WifiStatus doInBackground(Void... params) {
        return fetchWifiStatus(params);
    }

    @Override
    protected void onPostExecute(WifiStatus result) {
        handleWifiStatus(result);
        super.onPostExecute(result);
    }

    protected WifiStatus fetchWifiStatus(Void[] params) {

        WifiStatus result = null;

        try {
            WifiStaCommands commands = new WifiStaCommands();
            result = commands.getWifiStatus(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected void handleWifiStatus(WifiStatus result) {
    	if(result != null) {
            // wpaState strings are matched exactly. The states fall into four groups: connected
            // (COMPLETED, shown with the device IP after a tab), scanning, connecting (the
            // authentication, association and handshake states) and disconnected. Any state not
            // listed clears the label.
            if(result.wpaState.equals("COMPLETED")) {
            	activity.wifiStatusView.setText( new StringBuilder(activity.getString(R.string.connected)).append("\t").append(result.ipAddress).toString() );
            } else if(result.wpaState.equals("SCANNING")) {
            	activity.wifiStatusView.setText(R.string.scanning);
            } else if(result.wpaState.equals("AUTHENTICATING") || result.wpaState.equals("ASSOCIATING") || result.wpaState.equals("ASSOCIATED") || result.wpaState.equals("4WAY_HANDSHAKE") || result.wpaState.equals("GROUP_HANDSHAKE")) {
            	activity.wifiStatusView.setText(R.string.connecting);
            } else if(result.wpaState.equals("DISCONNECTED") || result.wpaState.equals("INTERFACE_DISABLED") || result.wpaState.equals("INACTIVE")) {
            	activity.wifiStatusView.setText(R.string.disconnected);
            } else {
            	activity.wifiStatusView.setText("");
            }

            // A missing SSID shows the network_not_selected text instead of a blank name.
            if(result.ssid == null) {
            	activity.wifiNameView.setText(R.string.network_not_selected);
            } else {
            	activity.wifiNameView.setText(result.ssid);
            }
    	} else {
        	activity.wifiNameView.setText(R.string.network_not_selected);
        	activity.wifiStatusView.setText("");
    	}

    	// The paused check keeps a paused activity from starting the next load.
    	if(!activity.paused) {
    		activity.loadCurrentWifi();
		}
	}

    WifiStatusTask(SettingsWiFiActivity activity) {
	this.activity = activity;
    }
}

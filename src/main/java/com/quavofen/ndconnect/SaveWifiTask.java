/*
 * Writes the hidden-SSID value given as the first parameter to the device through
 * WifiHiddenSsidCommands.setHiddenSsid, showing a saving dialog in the meantime. On success, a
 * restart dialog appears only when the activity's connected flag is false. On failure, the switch
 * is flipped back with its listener detached, so the revert does not start another save. An
 * UnauthorizedException ends the activity with result -100, and any other failure shows a save
 * error.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.WifiHiddenSsidCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class SaveWifiTask extends AsyncTask<String, Void, Boolean> {
    final SettingsWiFiActivity activity;

    private ProgressDialog dialog;
    private boolean authFailed;

    @Override
    protected Boolean doInBackground(String... params) {
        return saveWifiSetting(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleSaveResult(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // The dialog is created here rather than in the constructor, so handleSaveResult depends
        // on onPreExecute having run first.
        dialog = ProgressDialogs.createProgressDialog(activity.context, "", activity.getString(R.string.saving), false, null);
        dialog.show();
        super.onPreExecute();
    }

    protected Boolean saveWifiSetting(String[] params) {
        // value is the string to store, "1" or "0" as sent by WifiCheckedChangeListener.
        String value = params[0];

        Boolean result = false;

        try {
            WifiHiddenSsidCommands commands = new WifiHiddenSsidCommands();
            result = commands.setHiddenSsid(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port, value);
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

    protected void handleSaveResult(Boolean result) {
        dialog.dismiss();
        if(result){
        	if(!activity.connected) {
				DialogUtils.showDialog(activity.context, activity.getString(R.string.success),
						activity.getString(R.string.restart_to_take_effect), new SaveWifiSuccessListener(this));
            }
        } else {
            activity.hideSsidSwitch.setOnCheckedChangeListener(null);
            if(authFailed) {
                activity.setResult(-100);
                activity.finish();
            } else {
                DialogUtils.showDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
            }
        	// toggle inverts the switch the user just changed, undoing that change while the
        	// listener is still detached.
        	activity.hideSsidSwitch.toggle();
    		activity.hideSsidSwitch.setOnCheckedChangeListener(activity.hideSsidListener);
        }
    }

    SaveWifiTask(SettingsWiFiActivity activity) {
    	this.activity = activity;
    }
}

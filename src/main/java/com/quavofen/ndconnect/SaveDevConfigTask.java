/*
 * Writes a new debug value to the device in the background behind a non-cancelable progress
 * dialog, and undoes the switch change if the write fails. saveConfig sends s[0] through
 * setDebugValue and maps any caught exception to false, flagging an UnauthorizedException. On
 * failure, onSaveResult either returns -100 and finishes or shows the save error, then flips the
 * switch back with its listener detached. Success leaves the switch as it is.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class SaveDevConfigTask extends AsyncTask<String, Void, Boolean> {
    final SettingsDevActivity activity;
    private ProgressDialog progress;
    private boolean unauthorized;

    SaveDevConfigTask(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    protected void onPreExecute() {
        progress = ProgressDialogs.createProgressDialog(
                activity.context, "",
                activity.getString(R.string.saving), false,
                null);
        progress.show();
        super.onPreExecute();
    }

    protected Boolean saveConfig(String s[]) {
        try {
            SystemCommands systemcommands = new SystemCommands();
            return Boolean.valueOf(systemcommands.setDebugValue(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort, s[0]));
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        catch (XmlPullParserException xmlpullparserexception) {
            xmlpullparserexception.printStackTrace();
        }
        catch (UnauthorizedException unauthorizedexception) {
            unauthorized = true;
            unauthorizedexception.printStackTrace();
        }
        return Boolean.valueOf(false);
    }

    protected void onSaveResult(Boolean success) {
        progress.dismiss();
        if (!success.booleanValue()) {
            // The listener is detached before the revert so the flip does not reach
            // checkedListener as a user change. For example, the user turns the switch on, the
            // write fails, isChecked is true, and the switch is set back to false.
            activity.adbSwitch.setOnCheckedChangeListener(null);
            if (unauthorized) {
                activity.setResult(-100);
                activity.finish();
            }
            else {
                DialogUtils.showDialog(
                        activity.context,
                        "",
                        activity.getString(R.string.save_config_error),
                        null);
            }
            // The revert also runs in the unauthorized case, after finish has already been
            // requested.
            activity.adbSwitch.setChecked(!activity.adbSwitch.isChecked());
            activity.adbSwitch.setOnCheckedChangeListener(activity.checkedListener);
        }
        super.onPostExecute(success);
    }

    protected Boolean doInBackground(String as[]) {
        return saveConfig(as);
    }

    protected void onPostExecute(Boolean result) {
        onSaveResult(result);
    }
}

/*
 * Runs a factory-reset command against a device off the UI thread while a non-cancelable progress
 * dialog is shown. doInBackground sends the reset with the activity's settings store, stored
 * device uuid, address, port and the first argument, and records any caught exception in error
 * instead of throwing. onPostExecute reads the result and error on the UI thread. On success it
 * drops the device from the plug manager and shows a success dialog whose confirm finishes the
 * activity; otherwise it shows a failure dialog.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class BackToFactoryTask extends AsyncTask<String, Void, Boolean> {
    final SettingsBTFActivity activity;
    private ProgressDialog dialog;
    /**
     * Holds the exception caught in doInBackground so that onPostExecute can log its kind. It
     * stays null when resetToDefault itself returned false.
     */
    private Exception error;

    BackToFactoryTask(SettingsBTFActivity settingsbtfactivity) {
        activity = settingsbtfactivity;
    }

    protected void onPreExecute() {
        dialog = ProgressDialogs.createProgressDialog(
                activity.context, "",
                activity.getString(R.string.saving), false,
                null);
        dialog.show();
        super.onPreExecute();
    }

    /**
     * Expects at least one argument, because as[0] becomes the reset command's last parameter. An
     * empty array throws ArrayIndexOutOfBoundsException, which none of these catch blocks handle.
     */
    protected Boolean doInBackground(String as[]) {
        try {
            SystemCommands systemcommands = new SystemCommands();
            return Boolean.valueOf(systemcommands.resetToDefault(
                    activity.settingsStore, activity.storage.uuid,
                    activity.ipAddress, activity.portNumber,
                    as[0]));
        } catch (IOException ioexception) {
            error = ioexception;
            ioexception.printStackTrace();
        } catch (XmlPullParserException xmlpullparserexception) {
            error = xmlpullparserexception;
            xmlpullparserexception.printStackTrace();
        } catch (UnauthorizedException unauthorizedexception) {
            error = unauthorizedexception;
            unauthorizedexception.printStackTrace();
        }
        // Reached only after a caught exception; a false from resetToDefault returns earlier
        // through the try block.
        return Boolean.valueOf(false);
    }

    protected void onPostExecute(Boolean boolean1) {
        dialog.dismiss();
        if (boolean1.booleanValue()) {
            // The device leaves the plug manager before the dialog appears, so the list is already
            // updated when the user confirms and the activity finishes.
            activity.plugManager
                    .removeDevice(activity.storage.uuid);
            DialogUtils.showDialog(
                    activity.context,
                    activity.getString(R.string.success),
                activity
                    .getString(R.string.back_to_factory_success),
                    new BackToFactoryDoneListener(this));
        } else if (error != null) {
            // Only the exception type is logged. The user gets the same failure dialog here as in
            // the plain-false branch below.
            if (error instanceof UnauthorizedException)
                NdLog.logDebug("SettingsBTFActivity",
                        "UnauthorizedException");
            else if (error instanceof IOException)
                NdLog.logDebug("SettingsBTFActivity", "IOException");
            else if (error instanceof XmlPullParserException)
                NdLog.logDebug("SettingsBTFActivity",
                        "XmlPullParserException");
            DialogUtils.showDialog(
                activity.context,
                activity.getString(R.string.error),
                activity.getString(R.string.back_to_factory_failed),
                null);
        } else {
            DialogUtils.showDialog(
                activity.context,
                activity.getString(R.string.error),
                activity.getString(R.string.back_to_factory_failed),
                null);
        }
        super.onPostExecute(boolean1);
    }

}

/*
 * Reads the device's current upload URL in the background behind a cancelable progress dialog and
 * hands it to the activity's URL dialog. doInBackground returns the URL from getUploadUrl, or null
 * after any caught exception, and records an UnauthorizedException in unauthorized. onPostExecute
 * logs the result and then acts on it: a non-null value opens showUploadUrlDialog; otherwise it
 * returns -100 and finishes when unauthorized, or shows the check-access message.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class FetchTextTask extends AsyncTask<Void, Void, String> {

    final SettingsDevActivity activity;
    private boolean unauthorized;
    private final ProgressDialog progress;

    public FetchTextTask(SettingsDevActivity settingsdevactivity, Context context) {
        activity = settingsdevactivity;
        progress = new ProgressDialog(context, 0);
        progress.setMessage(context.getText(R.string.uploading));
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        progress.setOnCancelListener(new FetchTextCancelListener(this));
    }

    protected void onPreExecute() {
        progress.show();
        super.onPreExecute();
    }

    protected String doInBackground(Void avoid[]) {
        SystemCommands systemcommands;
        systemcommands = new SystemCommands();
        
        try {
            return systemcommands.getUploadUrl(activity.helper, activity.storage.uuid, 
                    activity.deviceIp, activity.devicePort);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnauthorizedException e) {
            unauthorized = true;
            e.printStackTrace();
        }
        
        // null is the only failure signal, so onPostExecute treats a caught IO or parse error and
        // a null from getUploadUrl alike.
        return null;
    }

    protected void onPostExecute(String result) {
        progress.dismiss();
        NdLog.logDebug("SettingsDevActivity", "result: "+ result);
        
        // An empty string still counts as success and opens the URL dialog.
        if (result != null) {
            activity.showUploadUrlDialog(result);
        }
        else {
            if (unauthorized) {
                activity.setResult(-100);
                activity.finish();
            }
            else {
                DialogUtils.showDialog(
                        activity.context,
                        "",
                        activity.getString(R.string.check_access_installed),
                        null);
            }
        }
        super.onPostExecute(result);
    }
}

/*
 * Sends a new upload URL to the device in the background behind a cancelable progress dialog.
 * doInBackground delegates to checkUrlAccess, which calls setUploadUrl with the activity's helper,
 * stored uuid, address and port; any caught exception becomes false, and an UnauthorizedException
 * also sets a flag. onPostExecute delegates to onUrlAccessResult, which dismisses the dialog. It
 * then shows success, or returns -100 and finishes on an unauthorized failure, or shows a failure
 * message otherwise.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SystemCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class CheckUrlAccessTask extends AsyncTask<String, Void, Boolean> {
    final SettingsDevActivity activity;
    /**
     * Written on the background thread only when UnauthorizedException is caught. It decides
     * between the -100 exit and the plain failure dialog.
     */
    private boolean unauthorized;
    private final ProgressDialog progress;

    public CheckUrlAccessTask(SettingsDevActivity settingsdevactivity, Context context) {
        activity = settingsdevactivity;
        progress = new ProgressDialog(context, 0);
        progress.setMessage(context.getText(R.string.uploading));
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(true);
        // Cancelling with the back key cancels the task. AsyncTask then calls onCancelled instead
        // of onPostExecute, so no result dialog appears and the progress dialog is already gone.
        progress.setOnCancelListener(new CheckUrlAccessCancelListener(this));
    }

    protected void onPreExecute() {
        progress.show();
        super.onPreExecute();
    }

    /**
     * as[0] must exist; it is passed unchanged as setUploadUrl's last argument.
     */
    protected Boolean checkUrlAccess(String as[]) {
        try {
            SystemCommands systemcommands = new SystemCommands();
            return Boolean.valueOf(systemcommands.setUploadUrl(activity.helper, activity.storage.uuid, activity.deviceIp, activity.devicePort, as[0]));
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

    protected void onUrlAccessResult(Boolean success) {
        progress.dismiss();
        if (success.booleanValue()) {
            DialogUtils.showDialog(
                    activity.context,
                    "",
                    activity.getString(R.string.success),
                    null);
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
                        activity.getString(R.string.url_access_failed),
                        null);
            }
        }
        super.onPostExecute(success);
    }

    protected Boolean doInBackground(String as[]) {
        return checkUrlAccess(as);
    }

    protected void onPostExecute(Boolean result) {
        onUrlAccessResult(result);
    }
}

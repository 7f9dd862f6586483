/*
 * Runs a password-setting request for the device held in the associate activity's storage on a
 * worker thread, then either hands the credentials on to the activity or reports the failure. The
 * activity's progress dialog is shown before the request and is dismissed here only on failure. An
 * UnauthorizedException is remembered in loginDenied so the result handler can tell a refused
 * login from other errors.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

class AssociateLoginTask extends AsyncTask<String, Void, Boolean> {
    final AssociateActivity activity;
    private boolean loginDenied;

    AssociateLoginTask(AssociateActivity activity) {
        this.activity = activity;
    }

    protected void onPreExecute() {
        this.activity.progressDialog.show();
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... strings) {
        return login(strings);
    }

    protected void onPostExecute(Boolean result) {
        onLoginResult(result);
    }

    protected Boolean login(String... strings) {
        boolean success = false;
        try {
            // Callers must pass at least three strings. They go to setPassword in order, after the
            // stored uuid, IP and port, with the port turned into text. IO and XML parse errors
            // leave success false.
            success = new SecurityCommands().setPassword(this.activity.deviceHelper, this.activity.storage.uuid, this.activity.storage.ip, String.valueOf(this.activity.storage.port), strings[0], strings[1], strings[2]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.loginDenied = true;
            e3.printStackTrace();
        }
        return success;
    }

    protected void onLoginResult(Boolean result) {
        if (result) {
            this.activity.submitCredentials(NextDriveApplication.accountId, this.activity.password);
        } else {
            this.activity.progressDialog.dismiss();
            if (this.loginDenied) {
                DialogUtils.showMessageDialog(this.activity.context, this.activity.getString(R.string.permission_denied), this.activity.getString(R.string.re_enter_password), null);
            } else {
                DialogUtils.showMessageDialog(this.activity.context, "", this.activity.getString(R.string.save_config_error), null);
            }
        }
        super.onPostExecute(result);
    }
}

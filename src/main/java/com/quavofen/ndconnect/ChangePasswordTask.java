/*
 * Changes a device password in the background and picks the follow-up step from the outcome.
 * onPreExecute shows the activity's saving dialog, doInBackground calls
 * SecurityCommands.setPassword with the activity's connection fields, and handleChangeResult then
 * runs on the UI thread. Network and parse errors give false, and an UnauthorizedException also
 * sets authFailed. A success on the admin target either goes on to the activity's
 * sendPasswordRequest or shows a dialog that finishes the activity.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.UnauthorizedException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class ChangePasswordTask extends AsyncTask<String, Void, Boolean> {
    final SettingsPasswordActivity activity;

    /**
     * Written in doInBackground and read in handleChangeResult, so that a rejected password can be
     * told apart from a network or parse failure.
     */
    private boolean authFailed;
    private String newPassword;
    private String oldPassword;

    @Override
    protected void onPreExecute() {
		activity.savingDialog.show();
		super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;
        try {
            // params[0] is the new password and params[1] the old one; newPassword is kept for the
            // admin follow-up step.
            newPassword = params[0];
            oldPassword = params[1];
            
            SecurityCommands commands = new SecurityCommands();
            result = commands.setPassword(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port, activity.target, newPassword, oldPassword);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            result = false;
        } catch (UnauthorizedException e) {
            authFailed = true;
            result = false;
            e.printStackTrace();
        }

        return result;
    }

	@Override
	protected void onPostExecute(Boolean result) {
	    handleChangeResult(result);
	    super.onPostExecute(result);
    }

	protected void handleChangeResult(Boolean result) {
        if(result) {
            if(activity.target.equals("admin")) {
            	// When passwordChanged is set, the user name and new password go to
            	// sendPasswordRequest instead of a success dialog.
            	if(activity.passwordChanged) {
                    activity.sendPasswordRequest(NextDriveApplication.userName, newPassword);
            	} else {
                    DialogUtils.showDialog(activity.context, "", activity.getString(R.string.set_password_success), new ChangePasswordAdminFinishListener(this));
            	}
            } else { // non-admin target
            	activity.savingDialog.dismiss();
            	// applyWithoutRestart chooses between a plain success dialog and one asking for a
            	// restart; both confirm listeners set result code 94 and finish.
            	if(activity.applyWithoutRestart) {
                    DialogUtils.showDialog(activity.context, "", activity.getString(R.string.set_password_success), new ChangePasswordUserFinishListener(this));
            	} else {
                    DialogUtils.showDialog(activity.context, activity.getString(R.string.set_password_success),
                    		activity.getString(R.string.restart_to_take_effect), new ChangePasswordRestartListener(this));
            	}
            }
        } else { // failed
        	activity.savingDialog.dismiss();
        	if(authFailed) {
                // The message names the old admin password when the admin target was being
                // changed, and the admin password otherwise.
                if(activity.target.equals("admin")) {
                	DialogUtils.showDialog(activity.context, activity.getString(R.string.permission_denied),
                			activity.getString(R.string.old_admin_password_error), null);
                } else { // non-admin target
                	DialogUtils.showDialog(activity.context, activity.getString(R.string.permission_denied),
                			activity.getString(R.string.admin_password_error), null);
                }
        	} else {
                DialogUtils.showDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
        	}
        }
    }

    ChangePasswordTask(SettingsPasswordActivity activity) {
	this.activity = activity;
    }
}

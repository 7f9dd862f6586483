/*
 * Calls SecurityCommands.associateDevice in the background with the first two string parameters
 * and keeps the returned role and auth token. On the UI thread, a success writes uuid, role and
 * auth_token through gatewayRepository.addOrUpdateNextDrive. If the device is found, it also
 * copies the role and token into the matching DeviceManager.associatedList entry, then shows a
 * success dialog that finishes the activity. A null result ends the activity with -100 after an
 * UnauthorizedException and shows a save error otherwise.
 */
package com.quavofen.ndconnect;

import android.content.ContentValues;
import android.os.AsyncTask;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.UnauthorizedException;
import com.quavofen.ndconnect.xmlparser.AssociationInfo;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

class SetPasswordTask extends AsyncTask<String, Void, AssociationInfo> {
    final SettingsPasswordActivity activity;

    private boolean authFailed;
    
    @Override
    protected void onPreExecute() {
		activity.savingDialog.show();
		super.onPreExecute();
    }

	@Override
	protected AssociationInfo doInBackground(String... params) {
        AssociationInfo response = null;

        try {
            SecurityCommands commands = new SecurityCommands();
            response = commands.associateDevice(activity.preferenceStore, activity.storage.uuid, activity.ipAddress, activity.port, params[0], params[1]);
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
    protected void onPostExecute(AssociationInfo result) {
        handleAuthResult(result);
        super.onPostExecute(result);
    }
	
	protected void handleAuthResult(AssociationInfo r) {
        // The saving dialog is dismissed on every outcome, before any branch runs.
        activity.savingDialog.dismiss();
        if(r == null) {
            if(authFailed) {
                activity.setResult(-100);
                activity.finish();
            } else {
                DialogUtils.showDialog(activity.context, "", activity.getString(R.string.save_config_error), null);
            }
        } else {
            NdLog.logDebug("SettingsPWActivity", "role:" + r.role);
            // Only whether a token exists is logged, never the token itself.
            NdLog.logDebug("SettingsPWActivity", "auth_token:" + (r.authToken == null ? "null" : "<hidden>"));

            String role = r.role;
            String authToken = r.authToken;

            ContentValues aValues = new ContentValues();
            aValues.put("uuid", activity.storage.uuid);
            aValues.put("role", role);
            aValues.put("auth_token", authToken);

            activity.gatewayRepository.addOrUpdateNextDrive(aValues);
            // The repository index is used directly on DeviceManager.associatedList, so both must
            // list devices in the same order; -1 skips the in-memory update.
            int index = activity.gatewayRepository.indexOfDevice(activity.storage.uuid);
            if(index != -1) {
                DeviceManager.associatedList.get(index).role = role;
                DeviceManager.associatedList.get(index).authToken = authToken;
            }
            DialogUtils.showDialog(activity.context, "", activity.getString(R.string.set_password_success), new SetPasswordFinishListener(this));
        }
    }

    SetPasswordTask(SettingsPasswordActivity activity) {
	this.activity = activity;
    }
}

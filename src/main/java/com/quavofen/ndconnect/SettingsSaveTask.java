/*
 * Sends a new guest access value to the device while a saving dialog is shown, then updates the
 * main activity on the UI thread. If a save succeeds with the share switch on, a guest password
 * prompt appears once, tracked by the set_guest_pw_prompt preference. A failed save reports the
 * error and inverts the switch with its listener detached, so shareSwitchListener is not called
 * for the reversal.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import com.quavofen.ndconnect.command.SecurityCommands;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.UnauthorizedException;

class SettingsSaveTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Created in onPreExecute and dismissed in onSettingsSaved. Both run on the UI thread, so the
     * dialog exists before the result arrives.
     */
    private ProgressDialog progressDialog;
    private boolean saveFailed;
    final SettingsMainActivity activity;

    SettingsSaveTask(SettingsMainActivity activity) {
        this.activity = activity;
    }

    protected void onPreExecute() {
        this.progressDialog = ProgressDialogs.createProgressDialog(this.activity.context, "", this.activity.getString(R.string.saving), false, null);
        this.progressDialog.show();
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... strings) {
        return saveSettings(strings);
    }

    protected void onPostExecute(Boolean result) {
        onSettingsSaved(result);
    }

    protected Boolean saveSettings(String... strings) {
        boolean success = false;
        try {
            // Only strings[0] is sent, so callers must pass at least one value.
            success = new SecurityCommands().setGuestAccess(this.activity.settingsHelper, this.activity.deviceUuid, this.activity.ip, this.activity.port, strings[0]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e2) {
            e2.printStackTrace();
        } catch (UnauthorizedException e3) {
            this.saveFailed = true;
            e3.printStackTrace();
        }
        return success;
    }

    protected void onSettingsSaved(Boolean result) {
        this.progressDialog.dismiss();
        if (result.booleanValue()) {
            if (this.activity.shareSwitch.isChecked()) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.activity.context);
                // offer to set a guest password only the first time sharing is enabled
                if (!sp.contains("set_guest_pw_prompt")) {
                    // The key is written before the dialog opens, so the prompt does not repeat
                    // whichever answer is given. Only the key's presence is checked, not its
                    // value.
                    sp.edit().putBoolean("set_guest_pw_prompt", true).apply();
                    NdLog.logDebug("SettingsMainActivity", "Create KEY_SET_GUEST_PW_PROMPT");
                    DialogUtils.showConfirmDialog(this.activity.context, "", this.activity.getString(R.string.set_guest_password), this.activity.getString(R.string.yes), this.activity.getString(R.string.no), new GuestPasswordPromptCallback(this));
                }
            }
        } else {
            this.activity.shareSwitch.setOnCheckedChangeListener(null);
            // saveFailed marks an UnauthorizedException; IO and parse errors get the generic save
            // error instead.
            if (this.saveFailed) {
                this.activity.showPermissionDenied();
            } else {
                DialogUtils.showMessageDialog(this.activity.context, "", this.activity.getString(R.string.save_config_error), null);
            }
            // Inverts the current state. For example, a switch just turned on goes back off.
            this.activity.shareSwitch.setChecked(this.activity.shareSwitch.isChecked() ? false : true);
            this.activity.shareSwitch.setOnCheckedChangeListener(this.activity.shareSwitchListener);
        }
        super.onPostExecute(result);
    }
}

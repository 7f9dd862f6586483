/*
 * Click handler for the admin password form of SettingsBTFActivity. It reads the activity's
 * password field and either shows an error dialog or hands the text to verifyAdminPassword.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class BtfPasswordSubmitListener implements View.OnClickListener {
    final SettingsBTFActivity activity;

    BtfPasswordSubmitListener(SettingsBTFActivity settingsbtfactivity) {
        activity = settingsbtfactivity;
    }

    /**
     * An empty admin password is rejected locally with a dialog, so only a non-empty entry is
     * passed on for verification.
     */
    public void onClick(View view) {
        // The text is read twice, once for the length check and again for the call. Only the
        // length is tested, so an entry made only of spaces is passed on.
        if (activity.adminPasswordField.getText().toString().length() == 0)
            DialogUtils.showDialog(
                    activity.context,
                    "",
                    activity.getString(R.string.admin_password_empty),
                    null);
        else
            activity.verifyAdminPassword(activity.adminPasswordField
                    .getText().toString());
    }
}

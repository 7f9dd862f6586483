/*
 * Save handler for the password screen. The target "admin" submits the admin password, and any
 * other target, including "guest", submits the guest password. target must not be null because
 * equals is called on it.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PasswordSaveClickListener implements View.OnClickListener {
    final SettingsPasswordActivity activity;

    PasswordSaveClickListener(SettingsPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (this.activity.target.equals("admin")) {
            this.activity.submitAdminPassword();
        } else {
            this.activity.submitGuestPassword();
        }
    }
}

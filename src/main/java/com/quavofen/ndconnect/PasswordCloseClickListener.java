/*
 * Click handler that closes the password settings screen by finishing its activity, whatever view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PasswordCloseClickListener implements View.OnClickListener {
    final SettingsPasswordActivity activity;

    PasswordCloseClickListener(SettingsPasswordActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}

/*
 * Click handler that closes the owning SettingsCBUActivity by calling finish, with no result code
 * set here.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CbuFinishClickListener implements View.OnClickListener {
    final SettingsCBUActivity activity;

    CbuFinishClickListener(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onClick(View view) {
        activity.finish();
    }
}

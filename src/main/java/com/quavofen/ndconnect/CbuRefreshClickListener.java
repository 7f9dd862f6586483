/*
 * Click handler that forwards each click to the activity's backupAllContacts, passing no data from
 * the clicked view.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CbuRefreshClickListener implements View.OnClickListener {
    final SettingsCBUActivity activity;

    CbuRefreshClickListener(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onClick(View view) {
        activity.backupAllContacts();
    }
}

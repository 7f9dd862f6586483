/*
 * Click handler that calls startBackupNow on the PBU settings activity for any clicked view.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PbuRefreshClickListener implements View.OnClickListener {
    final SettingsPBUActivity activity;

    PbuRefreshClickListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.startBackupNow();
    }
}

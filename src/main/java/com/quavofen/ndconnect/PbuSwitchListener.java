/*
 * Saves the auto PBU switch and shows or hides the Wi-Fi-only and charging-only rows to match it.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

import com.quavofen.ndconnect.util.FileUtil;

class PbuSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsPBUActivity activity;

    PbuSwitchListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        this.activity.saveAutoPbu(b);
        // Turning it on also stores the latest photo id from FileUtil as the last backup id, then
        // shows both rows (0 is View.VISIBLE).
        if (b) {
            this.activity.saveLastBackupId(FileUtil.getLatestPhotoId(this.activity.context));
            this.activity.wifiOnlyLayout.setVisibility(0);
            this.activity.chargingOnlyLayout.setVisibility(0);
            return;
        }
        // Turning it off hides both rows with View.GONE (8), so they take no layout space.
        this.activity.wifiOnlyLayout.setVisibility(8);
        this.activity.chargingOnlyLayout.setVisibility(8);
    }
}

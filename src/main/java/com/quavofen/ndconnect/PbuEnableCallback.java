/*
 * Positive answer starts the backup service for the device at the activity's deviceIndex; a
 * negative answer does nothing.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class PbuEnableCallback implements DualChoiceListener {
    final SettingsPBUActivity activity;

    PbuEnableCallback(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onPositive() {
        this.activity.startBackupService(DeviceManager.associatedList.get(this.activity.deviceIndex).device.uuid);
    }

    public void onNegative() {
    }
}

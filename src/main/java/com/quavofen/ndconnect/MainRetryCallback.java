/*
 * Handles the retry choice in the same way: retrying opens association for the associated device
 * at the activity's index, and declining finishes the activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class MainRetryCallback implements DualChoiceListener {
    final SettingsMainActivity activity;

    MainRetryCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onPositive() {
        this.activity.openAssociate(DeviceManager.associatedList.get(this.activity.index).device);
    }

    public void onNegative() {
        this.activity.finish();
    }
}

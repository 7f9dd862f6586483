/*
 * A positive answer reopens association for the device at the activity's index in
 * DeviceManager.associatedList, which must be a valid position. A negative answer closes the
 * activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class MainPermissionCallback implements DualChoiceListener {
    final SettingsMainActivity activity;

    MainPermissionCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onPositive() {
        this.activity.openAssociate(DeviceManager.associatedList.get(this.activity.index).device);
    }

    public void onNegative() {
        this.activity.finish();
    }
}

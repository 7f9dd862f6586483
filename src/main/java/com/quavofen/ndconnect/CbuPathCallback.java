/*
 * Two-choice dialog callback. The negative choice does nothing; the positive one starts the
 * activity's service for the uuid of the plug at plugIndex in DeviceManager.associatedList.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class CbuPathCallback implements DualChoiceListener {
    final SettingsCBUActivity activity;

    CbuPathCallback(SettingsCBUActivity settingscbuactivity) {
        activity = settingscbuactivity;
    }

    public void onNegative() {
    }

    public void onPositive() {
        activity.startCbuService(DeviceManager.associatedList
                .get(activity.plugIndex).device.uuid);
    }
}

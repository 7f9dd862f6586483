/*
 * Answers the warning shown when the Wi-Fi-only box is cleared. Accepting saves the value captured
 * at construction, and declining toggles wifiOnlyCheckBox back.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DataUsageConfirmCallback implements DualChoiceListener {
    private final boolean checked;
    final DataUsageSwitchListener listener;

    DataUsageConfirmCallback(DataUsageSwitchListener listener, boolean checked) {
        this.listener = listener;
        this.checked = checked;
    }

    public void onPositive() {
        this.listener.activity.saveWifiOnly(this.checked);
    }

    public void onNegative() {
        this.listener.activity.wifiOnlyCheckBox.toggle();
    }
}

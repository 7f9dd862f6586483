/*
 * Turning the switch on saves at once. Turning it off first shows a data usage warning and leaves
 * saving to DataUsageConfirmCallback, which receives false.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

import com.quavofen.ndconnect.util.DialogUtils;

class DataUsageSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsPBUActivity activity;

    DataUsageSwitchListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (!b) {
            DialogUtils.showConfirmDialog(this.activity.context, this.activity.getString(R.string.data_usage_warning), this.activity.getString(R.string.data_usage_warning_desc), this.activity.getString(R.string.ok), this.activity.getString(R.string.cancel), new DataUsageConfirmCallback(this, b));
        } else {
            this.activity.saveWifiOnly(b);
        }
    }
}

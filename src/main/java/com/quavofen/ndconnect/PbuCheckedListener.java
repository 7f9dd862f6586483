/*
 * Saves each change of the charging-only switch directly through saveChargingOnly, with no
 * confirmation.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

class PbuCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final SettingsPBUActivity activity;

    PbuCheckedListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        this.activity.saveChargingOnly(b);
    }
}

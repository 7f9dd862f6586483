/*
 * Click handler that sends the temperature-setting fragment's host activity through its normal
 * back-button handling.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.view.View;

class ThermalBackClickListener implements View.OnClickListener {
    final TemperatureSettingFragment fragment;

    ThermalBackClickListener(TemperatureSettingFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View v) {
        Activity activity = this.fragment.getActivity();
        activity.onBackPressed();
    }
}

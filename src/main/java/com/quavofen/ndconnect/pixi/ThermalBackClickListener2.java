package com.quavofen.ndconnect.pixi;

import android.view.View;

class ThermalBackClickListener2 implements View.OnClickListener {
    final PixiThermalActivity activity;

    ThermalBackClickListener2(PixiThermalActivity activity) {
        this.activity = activity;
    }

    /**
     * Routes the click through the activity's normal back handling.
     */
    public void onClick(View v) {
        this.activity.onBackPressed();
    }
}

/*
 * Restarts the thermal activity's poll timer on every back-stack change, whether entries are added
 * or removed.
 */
package com.quavofen.ndconnect.pixi;

import android.app.FragmentManager;

class ThermalBackStackListener implements FragmentManager.OnBackStackChangedListener {
    final PixiThermalActivity activity;

    ThermalBackStackListener(PixiThermalActivity activity) {
        this.activity = activity;
    }

    public void onBackStackChanged() {
        this.activity.startPollTimer();
    }
}

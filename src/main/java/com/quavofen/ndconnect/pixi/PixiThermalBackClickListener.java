/*
 * Lets any clickable view act as the back key, so whatever onBackPressed does in the activity,
 * overrides included, also runs on this click.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class PixiThermalBackClickListener implements View.OnClickListener {
    final PixiThermalActivity activity;

    PixiThermalBackClickListener(PixiThermalActivity activity) {
        this.activity = activity;
    }

    /**
     * Routes the click through the activity's normal back handling.
     */
    public void onClick(View v) {
        this.activity.onBackPressed();
    }
}

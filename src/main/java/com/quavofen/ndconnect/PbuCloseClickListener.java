/*
 * Click handler that finishes the PBU settings activity, whichever view was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PbuCloseClickListener implements View.OnClickListener {
    final SettingsPBUActivity activity;

    PbuCloseClickListener(SettingsPBUActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        this.activity.finish();
    }
}

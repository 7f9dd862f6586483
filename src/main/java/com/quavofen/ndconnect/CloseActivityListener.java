/*
 * Click handler that only finishes the ChooseAssociateDeviceActivity it was built with.
 */
package com.quavofen.ndconnect;

import android.view.View;

class CloseActivityListener implements View.OnClickListener {

    final ChooseAssociateDeviceActivity activity;

    CloseActivityListener(ChooseAssociateDeviceActivity chooseAssociateDeviceActivity) {
        this.activity = chooseAssociateDeviceActivity;
    }

    @Override
    public void onClick(View v) {
        this.activity.finish();
    }
}

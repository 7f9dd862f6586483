/*
 * Runs on the fragment's uiHandler and handles message 1, which onSubscribeResult posts. It hides
 * the touch-blocking overlay. When arg1 is 0 it puts the switch back to motionService.enabled and
 * shows a failure toast. Otherwise it shows the alert-on or notification-off toast, chosen by the
 * switch's current checked state.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.ToastHelper;

class PixiSettingsHandler extends Handler {
    final PixiSettingsFragment owner;

    PixiSettingsHandler(PixiSettingsFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            owner.progressOverlay.setVisibility(View.GONE);
            if (msg.arg1 == 0) {
                // Restoring the switch to the stored flag makes both values equal, so
                // onCheckedChanged sends no new request.
                owner.motionAlertSwitch.setChecked(owner.motionService.enabled);
                ToastHelper.showToast(owner.activity, owner.getStringSafe(R.string.pixi_configuration_failed));
            }
            else {
                if (owner.motionAlertSwitch.isChecked()) {
                    ToastHelper.showToast(owner.activity, owner.getStringSafe(R.string.pixi_setting_g_alert));
                }
                else {
                    ToastHelper.showToast(owner.activity, owner.getStringSafe(R.string.pixi_notification_off));
                }
    
            }
            break;
        
        }
    }
}

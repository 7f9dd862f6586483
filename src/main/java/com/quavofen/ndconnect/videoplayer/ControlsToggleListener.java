package com.quavofen.ndconnect.videoplayer;

import android.view.MotionEvent;
import android.view.View;

class ControlsToggleListener implements View.OnTouchListener {
    final LocalPlayerActivity activity;

    ControlsToggleListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.controlsVisible) {
            activity.updateControlsVisibility(false);
            activity.controlsVisible = false;
            // Hiding cancels the auto-hide timer; showing restarts it so the controls hide again.
            activity.stopHideControlsTimer();
        } else {
            if (!activity.controlsVisible) {
                activity.updateControlsVisibility(true);
                activity.controlsVisible = true;
            }
            activity.startHideControlsTimer();
        }
        // Returning false leaves the touch unconsumed for other handlers.
        return false;
    }
}

/*
 * Each touch on the video flips the controls between shown and hidden, keeping controlsVisible in
 * step and arming the auto-hide timer only while the controls show.
 */
package com.quavofen.ndconnect.videoplayer;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener {
    final IjkVideoPlayerActivity activity;

    TouchListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.controlsVisible) {
            activity.setControllersVisible(false);
            // The flag is the only record of visibility, so it must change together with
            // setControllersVisible, or the next touch toggles the wrong way.
            activity.controlsVisible = false;
            // Hiding cancels the auto-hide timer; showing restarts it so the controls hide again.
            activity.cancelControllerTimer();
        } else {
            if (!activity.controlsVisible) {
                activity.setControllersVisible(true);
                activity.controlsVisible = true;
            }
            activity.scheduleControllerHide();
        }
        // Returning false leaves the touch unconsumed for other handlers.
        return false;
    }
}

/*
 * Toggles the player controls on each touch, using the activity's prepared flag as the record of
 * whether they are shown. Showing them starts the auto-hide timer; hiding them cancels it.
 */
package com.quavofen.ndconnect.camerastream;

import android.view.MotionEvent;
import android.view.View;

class ControlsTouchListener implements View.OnTouchListener {

    final NextCamActivity activity;

    ControlsTouchListener(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (activity.prepared) {
            activity.setControlsVisible(false);
            activity.prepared = false;
            activity.cancelHideTimer();
        } else {
            if (!activity.prepared) {
                activity.setControlsVisible(true);
                activity.prepared = true;
            }
            // start auto-hide
            activity.scheduleHideControls();
        }

        // Returning false leaves the touch unconsumed, so the view still handles the event itself.
        return false;
    }
}

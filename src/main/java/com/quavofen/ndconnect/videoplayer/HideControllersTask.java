/*
 * Timer task that hides the player controls; each run posts one HideControlsTask, built with this
 * task, to the activity's handler.
 */
package com.quavofen.ndconnect.videoplayer;

import java.util.TimerTask;

class HideControllersTask extends TimerTask {
    final IjkVideoPlayerActivity activity;

    HideControllersTask(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        // This runs on the Timer thread, so view work is posted to the activity handler.
        activity.handler.post(new HideControlsTask(this));

    }
}

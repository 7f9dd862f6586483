/*
 * Runs on the Timer's own thread, so instead of touching views directly it posts a
 * HideControlsRunnable to the activity's reconnectHandler, which does the hiding on that handler's
 * thread.
 */
package com.quavofen.ndconnect.camerastream;

import java.util.TimerTask;

/******************************************************************************
 * HideControlsTask
 ******************************************************************************/
class HideControlsTimerTask extends TimerTask {

    final NextCamActivity activity;

    HideControlsTimerTask(NextCamActivity activity) {
        this.activity = activity;
    }


    @Override
    public void run() {
       activity.reconnectHandler.post(new HideControlsRunnable(this));
    }
}

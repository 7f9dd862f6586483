/*
 * Runnable that hides the player controls through the activity held by the given
 * HideControllersTask, then records them as hidden.
 */
package com.quavofen.ndconnect.videoplayer;

class HideControlsTask implements Runnable {
    final HideControllersTask timerTask;

    HideControlsTask(HideControllersTask timerTask) {
        this.timerTask = timerTask;
    }

    @Override
    public void run() {
        timerTask.activity.setControllersVisible(false);
        timerTask.activity.controlsVisible = false;
    }
}

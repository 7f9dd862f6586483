/*
 * Hides the controls and clears the prepared flag, running on the thread of whichever handler the
 * timer task posts it to.
 */
package com.quavofen.ndconnect.camerastream;

class HideControlsRunnable implements Runnable {

    final HideControlsTimerTask task;

    HideControlsRunnable(HideControlsTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.setControlsVisible(false);
        task.activity.prepared = false;
    }
}

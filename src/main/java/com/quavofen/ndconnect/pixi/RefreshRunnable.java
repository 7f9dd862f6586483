/*
 * When run, calls the activity's onConnectionReady and then its onConnectionLost, in that order.
 */
package com.quavofen.ndconnect.pixi;

final class RefreshRunnable implements Runnable {
    final PixiMotionActivity activity;

    RefreshRunnable(PixiMotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onConnectionReady();
        activity.onConnectionLost();
    }
}

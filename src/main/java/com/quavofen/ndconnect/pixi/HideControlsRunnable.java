/*
 * Runs through the player's UI handler. In landscape it hides the controls and clears the
 * fullscreen flag; in any other orientation it does nothing.
 */
package com.quavofen.ndconnect.pixi;

import android.content.res.Configuration;

class HideControlsRunnable implements Runnable {

    final HideControlsTimerTask task;


    HideControlsRunnable(final HideControlsTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.player.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            task.player.setControlsVisible(false);
            task.player.fullscreen = false;
        }
    }
}

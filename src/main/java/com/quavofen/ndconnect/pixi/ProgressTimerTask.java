/*
 * Timer callback that runs on the Timer's own thread, so it only posts a ProgressRunnable to the
 * player's uiHandler.
 */
package com.quavofen.ndconnect.pixi;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {

    final EventDetailFragment player;


    ProgressTimerTask(final EventDetailFragment player) {
        super();
        this.player = player;
    }

    @Override
    public void run() {
        player.uiHandler.post(new ProgressRunnable(this));
    }
}

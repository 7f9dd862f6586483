/*
 * Timer callback that runs on the Timer's own thread, so it only posts a HideControlsRunnable to
 * the player's uiHandler.
 */
package com.quavofen.ndconnect.pixi;

import java.util.TimerTask;

class HideControlsTimerTask extends TimerTask {

    final EventDetailFragment player;


    HideControlsTimerTask(final EventDetailFragment player) {
        super();
        this.player = player;
    }

    @Override
    public void run() {
        player.uiHandler.post(new HideControlsRunnable(this));
    }
}

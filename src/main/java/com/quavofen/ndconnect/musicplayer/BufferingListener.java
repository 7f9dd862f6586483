/*
 * Reports streaming progress only to the debug log through PlayerLog. The stored MultiPlayer
 * reference is not read here, so buffering updates never change playback state.
 */
package com.quavofen.ndconnect.musicplayer;

import android.media.MediaPlayer;

/**
 * Logs how much of a streamed track is buffered.
 */
class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    final MultiPlayer player;

    BufferingListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        PlayerLog.log("buffered " + percent + "%");
    }
}

/*
 * Passes MediaPlayer completion on to the player's listener handler. Both messages are queued back
 * to back, so the handler processes message 1 before message 2.
 */
package com.quavofen.ndconnect.musicplayer;

import android.media.MediaPlayer;

/**
 * At the end of a track the wake lock is held briefly so the CPU stays awake while the handler
 * (message 1) moves to the next track, then message 2 releases it.
 */
class CompletionListener implements MediaPlayer.OnCompletionListener {
    final MultiPlayer player;

    CompletionListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The 30 s timeout limits how long the lock is held, even if message 2 never gets
        // processed.
        player.service.wakeLock.acquire(30000);
        player.listenerHandler.sendEmptyMessage(1);
        player.listenerHandler.sendEmptyMessage(2);
    }
}

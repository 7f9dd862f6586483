/*
 * Recovers from a media server death by releasing the dead MediaPlayer and giving the same
 * MultiPlayer a fresh one. Any other error code returns false, and MediaPlayer then calls its
 * completion listener.
 */
package com.quavofen.ndconnect.musicplayer;

import android.media.MediaPlayer;
import android.os.PowerManager;

/**
 * When the media server dies the player is replaced by a new one and, after 2 s, message 3 moves
 * on if playback should resume. Other errors are left unhandled, so the track counts as completed.
 */
class ErrorListener implements MediaPlayer.OnErrorListener {
    final MultiPlayer player;

    ErrorListener(MultiPlayer player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PlayerLog.log("MultiPlayer error " + what + "," + extra);
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            // Both flags are cleared before the player is replaced, so the recorded state
            // describes the new instance, which has nothing loaded.
            player.prepared = false;
            player.preparing = false;
            player.player.release();
            player.player = new MediaPlayer();
            // The wake mode belongs to a MediaPlayer instance, so the replacement must be given it
            // again.
            player.player.setWakeMode(player.service, PowerManager.PARTIAL_WAKE_LOCK);
            player.listenerHandler.sendMessageDelayed(player.listenerHandler.obtainMessage(3), 2000);
            return true;
        }
        return false;
    }
}

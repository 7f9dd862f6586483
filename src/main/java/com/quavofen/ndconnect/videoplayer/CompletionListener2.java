/*
 * When local playback reaches its end, stops the progress timer, marks the player idle, resets the
 * play button to idle and closes the activity.
 */
package com.quavofen.ndconnect.videoplayer;

import android.media.MediaPlayer;

class CompletionListener2 implements MediaPlayer.OnCompletionListener {
    final LocalPlayerActivity activity;

    CompletionListener2(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.stopProgressTimer();
        activity.playbackState = PlayerState2.IDLE;
        activity.updatePlayButton(PlayerState2.IDLE);
        activity.finish();
    }
}

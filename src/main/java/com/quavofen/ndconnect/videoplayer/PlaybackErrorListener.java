/*
 * On a media player error, logs the what and extra codes, stops the video view, marks the player
 * idle and refreshes the playback views.
 */
package com.quavofen.ndconnect.videoplayer;

import android.media.MediaPlayer;
import android.util.Log;

class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    final LocalPlayerActivity activity;

    PlaybackErrorListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        Log.e("LocalPlayerActivity", "OnErrorListener.onError(): VideoView encountered an error, what: "
                + what + ", extra: " + extra);
        activity.videoView.stopPlayback();
        activity.playbackState = PlayerState2.IDLE;
        activity.refreshPlaybackViews();
        // Returning true reports the error as handled. Under the MediaPlayer contract this keeps
        // the completion listener from also firing.
        return true;

    }
}

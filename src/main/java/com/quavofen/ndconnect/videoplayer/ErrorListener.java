/*
 * On any player error, shows the unsupported-format toast, stops the progress timer and returns
 * the state to IDLE, leaving the activity open.
 */
package com.quavofen.ndconnect.videoplayer;

import android.util.Log;

import com.quavofen.ndconnect.R;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class ErrorListener implements IMediaPlayer.OnErrorListener {
    final IjkVideoPlayerActivity activity;

    ErrorListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(IMediaPlayer mediaPlayer, int what, int extra) {

        Log.e("IjkVideoPlayerActivity", "OnErrorListener.onError(): player encountered an error, what: "
                + what + ", extra: " + extra);
        // The same message appears whatever what and extra hold; those values go only to the log.
        ActivityUiUtils.showToast(activity, R.string.unsupported_format);
        activity.stopTrickPlayTimer();
        // Only the state and the button change; the player itself is not reset here.
        activity.playerState = PlayerState.IDLE;
        activity.updatePlayButton(activity.playerState);
        // Returning true marks the error as handled, so the player skips OnCompletionListener and
        // the activity is not finished.
        return true;

    }
}

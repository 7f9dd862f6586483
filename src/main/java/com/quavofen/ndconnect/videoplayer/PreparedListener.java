/*
 * Once the source is prepared, sets the seek bar and end time to the duration, starts playback,
 * and starts the controller-hide and progress timers.
 */
package com.quavofen.ndconnect.videoplayer;

import android.util.Log;

import com.google.sample.castcompanionlibrary.utils.Utils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class PreparedListener implements IMediaPlayer.OnPreparedListener {
    final IjkVideoPlayerActivity activity;

    PreparedListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(IMediaPlayer mediaPlayer) {
        Log.d("IjkVideoPlayerActivity", "onPrepared is reached");

        // getDuration is in milliseconds, and it becomes the seek bar max so progress passes
        // straight to seekTo. Progress updates start only once prepared.
        int duration = (int) mediaPlayer.getDuration();
        // For example, a 90-minute video reports 5,400,000 ms, which becomes both the end-time
        // text and the bar max.
        activity.endTimeText.setText(Utils.formatMillis(duration));
        activity.seekBar.setMax(duration);
        // start-on-prepared is 0, so playback starts here.
        activity.mediaPlayer.start();
        // The state is PLAYING from here on, which SeekCompleteListener relies on to resume after
        // a drag.
        activity.playerState = PlayerState.PLAYING;
        activity.updatePlayButton(activity.playerState);
        activity.adjustVideoSize();
        activity.scheduleControllerHide();
        activity.startTrickPlayTimer();
    }
}

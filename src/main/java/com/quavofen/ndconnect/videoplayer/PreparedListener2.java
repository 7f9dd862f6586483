/*
 * Once the media is prepared, stores its duration, shows b_2.a of it in the duration text, sizes
 * the seek bar to it and only then starts the progress timer.
 */
package com.quavofen.ndconnect.videoplayer;

import android.media.MediaPlayer;
import android.util.Log;

import com.google.sample.castcompanionlibrary.a.b_2;

class PreparedListener2 implements MediaPlayer.OnPreparedListener {
    final LocalPlayerActivity activity;

    PreparedListener2(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("LocalPlayerActivity", "onPrepared is reached");

        activity.duration = mediaPlayer.getDuration();
        activity.durationText.setText(b_2.a(activity.duration));
        // Seek bar progress is therefore in the same millisecond units as getDuration, and play
        // and seekTo receive it unchanged.
        activity.seekBar.setMax(activity.duration);
        activity.startProgressTimer();
    }
}

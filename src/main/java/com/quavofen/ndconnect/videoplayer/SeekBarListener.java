/*
 * Lets the user scrub the local video. Touching the seek bar stops both timers and pauses the
 * view; releasing it resumes or seeks to the chosen position and restarts the hide timer.
 */
package com.quavofen.ndconnect.videoplayer;

import android.widget.SeekBar;

import com.google.sample.castcompanionlibrary.a.b_2;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final LocalPlayerActivity activity;

    SeekBarListener(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The pause on touch leaves playbackState unchanged, so a video that was playing is still
        // PLAYING here and restarts from the new position.
        if (activity.playbackState == PlayerState2.PLAYING) {
            activity.play(seekBar.getProgress());
        } else {
            activity.videoView.seekTo(seekBar.getProgress());
        }
        activity.startHideControlsTimer();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        activity.stopProgressTimer();
        activity.videoView.pause();
        activity.stopHideControlsTimer();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so timer-driven updates also rewrite the current time text.
        activity.currentTimeText.setText(b_2.a(progress));
    }
}

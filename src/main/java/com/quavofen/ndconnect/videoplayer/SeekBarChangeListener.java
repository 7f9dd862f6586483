/*
 * Seek bar handler. A drag stops the progress timer, pauses a local player and cancels the
 * controls timer. The release seeks to the thumb position in milliseconds. Every progress change
 * rewrites the start-time text.
 */
package com.quavofen.ndconnect.videoplayer;

import android.widget.SeekBar;

import com.google.sample.castcompanionlibrary.utils.Utils;

class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final IjkVideoPlayerActivity activity;

    SeekBarChangeListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A playing video resumes from the new position once the seek completes
        // (SeekCompleteListener); a paused one only seeks and stays paused.
        activity.seekPosition = seekBar.getProgress();
        activity.seekToPosition(activity.seekPosition);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stop the timer and pause while dragging so progress updates do not fight the thumb.
        activity.stopTrickPlayTimer();
        // Remote playback is not paused; only the two timers stop.
        if (activity.playbackLocation == PlaybackLocation.LOCAL) {
            activity.mediaPlayer.pause();
        }
        activity.cancelControllerTimer();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs for programmatic updates too, not just drags.
        activity.startTimeText.setText(Utils.formatMillis(progress));
    }
}

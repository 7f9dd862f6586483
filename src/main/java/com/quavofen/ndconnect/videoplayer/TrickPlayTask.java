/*
 * Each run feeds the player's current position and duration to the activity's updateProgress; the
 * activity starts and stops it through startTrickPlayTimer and stopTrickPlayTimer.
 */
package com.quavofen.ndconnect.videoplayer;

import java.util.TimerTask;

/**
 * Progress timer task: runs on the Timer thread, so the seek bar and time update is posted to the
 * activity handler.
 */
class TrickPlayTask extends TimerTask {
    final IjkVideoPlayerActivity activity;

    TrickPlayTask(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs on the handler's thread when the post executes, not when the task
                // is scheduled. Both values are milliseconds cast to int, matching the seek bar
                // scale.
                if (activity.playbackLocation == PlaybackLocation.LOCAL && activity.mediaPlayer != null) {
                    activity.updateProgress((int) activity.mediaPlayer.getCurrentPosition(),
                            (int) activity.mediaPlayer.getDuration());
                }
            }
        });
    }
}

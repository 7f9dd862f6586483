/*
 * Mirrors the player's buffering percentage onto the activity's seek bar.
 */
package com.quavofen.ndconnect.videoplayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Shows how much of the source is buffered as the seek bar's secondary progress.
 */
class BufferingListener implements IMediaPlayer.OnBufferingUpdateListener {
    final IjkVideoPlayerActivity activity;

    BufferingListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * The long cast stops max times percent from overflowing int. For a two-hour video the max is
     * 7,200,000, and multiplied by 100 that passes Integer.MAX_VALUE; at 50 percent the secondary
     * progress becomes 3,600,000.
     */
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // percent is of the whole source; the bar's max is the duration in milliseconds.
        activity.seekBar.setSecondaryProgress((int) ((long) activity.seekBar.getMax() * percent / 100));
    }
}

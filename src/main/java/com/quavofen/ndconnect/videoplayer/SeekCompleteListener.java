/*
 * Called by the player after each seek, completing the drag that SeekBarChangeListener paused.
 */
package com.quavofen.ndconnect.videoplayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * A seek made while playing (the seek bar drag paused the player) resumes playback here, and the
 * progress timer restarts.
 */
class SeekCompleteListener implements IMediaPlayer.OnSeekCompleteListener {
    final IjkVideoPlayerActivity activity;

    SeekCompleteListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        // playerState stays PLAYING through a drag, because only the player was paused, so this
        // check tells a playing video from a paused one.
        if (activity.playerState == PlayerState.PLAYING) {
            activity.mediaPlayer.start();
        }
        // The timer restarts even for a paused video, because the drag stopped it in either case.
        activity.startTrickPlayTimer();
    }
}

/*
 * At the end of playback, resets the play state and the button to IDLE and closes the player
 * activity.
 */
package com.quavofen.ndconnect.videoplayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class CompletionListener implements IMediaPlayer.OnCompletionListener {
    final IjkVideoPlayerActivity activity;

    CompletionListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // Stop the timer before finishing so no progress update runs against a closing activity.
        activity.stopTrickPlayTimer();
        // The state is set before finish, so anything that runs while the activity closes sees
        // IDLE.
        activity.playerState = PlayerState.IDLE;
        activity.updatePlayButton(PlayerState.IDLE);
        activity.finish();
    }
}

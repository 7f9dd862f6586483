/*
 * Runs when the player finishes a seek. If the fragment was buffering it starts playback, then it
 * refreshes the player UI, the current event index and the trick-play timer.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.NdLog;

import tv.danmaku.ijk.media.player.IMediaPlayer;

class SeekCompleteListener implements IMediaPlayer.OnSeekCompleteListener {
    final EventDetailFragment settingsFragment;

    SeekCompleteListener(EventDetailFragment value) {
        settingsFragment = value;
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        String TAG = "EventDetailFragment";
        NdLog.logDebug(TAG, "SEEK COMPLETE!!");

        if (settingsFragment.playerState == PlaybackState.BUFFERING) {
            settingsFragment.mediaPlayer.start();

            settingsFragment.playerState = PlaybackState.PLAYING;
        }

        settingsFragment.updatePlayerState(settingsFragment.playerState);
        // The event index is looked up from the position the player reached, cast to int.
        settingsFragment.eventIndex = settingsFragment.findEventIndex((int) iMediaPlayer.getCurrentPosition());
        settingsFragment.startTrickPlayTimer();
    }
}

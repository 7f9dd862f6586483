/*
 * A cast library consumer tied to one IjkVideoPlayerActivity that reads and writes the activity's
 * fields directly. An application connect moves a playing video to the cast device through
 * startCastSession. Disconnects only reset the activity's location and state fields. Suspension
 * and recovery only show toasts.
 */
package com.quavofen.ndconnect.videoplayer;

import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.quavofen.ndconnect.R;

/**
 * Reacts to cast session events for the local player. When an application is launched on a cast
 * device while media plays locally, playback moves to the cast device and this activity finishes.
 */
class CastSessionListener extends VideoCastConsumerImpl {
    /**
     * The activity whose fields every callback reads and writes, so changes made here are seen by
     * the activity at once.
     */
    final IjkVideoPlayerActivity activity;

    CastSessionListener(IjkVideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Any exception from getRemoteMediaInformation() is swallowed, so castClient keeps its
     * previous value.
     */
    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
        try {
            // Whatever getRemoteMediaInformation returns, null included, replaces castClient.
            activity.castClient = activity.castManager.getRemoteMediaInformation();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Only the state flags change here; the local player is neither paused nor resumed.
     */
    @Override
    public void onDisconnected() {
        Log.d("IjkVideoPlayerActivity", "onDisconnected() is reached");
        // The state becomes PAUSED, not IDLE, so a later connect takes the setPlaybackLocation
        // branch instead of handing off.
        activity.playerState = PlayerState.PAUSED;
        activity.playbackLocation = PlaybackLocation.LOCAL;
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId,
            boolean wasLaunched) {
        Log.d("IjkVideoPlayerActivity", "onApplicationLaunched() is reached");

        // Nothing happens when no media is selected.
        if(null != activity.remoteMediaInfo) {
            // A playing video hands off at the seek bar position and the activity finishes. If
            // loading throws, the error is shown and the activity stays open. Otherwise only the
            // location switches.
            if (activity.playerState == PlayerState.PLAYING) {
                // Pausing first stops the local player before the hand-off; the seek bar progress
                // still holds the position in milliseconds.
                activity.mediaPlayer.pause();

                try {
                    activity.startCastSession(activity.seekBar.getProgress(), true);
                    activity.finish();
                } catch (Exception e) {
                    ActivityUiUtils.showError(activity, e);
                }
            } else {
                activity.setPlaybackLocation(PlaybackLocation.REMOTE);
            }
        }
    }

    @Override
    public void onApplicationDisconnected(int statusCode) {
        Log.d("IjkVideoPlayerActivity",
                "onApplicationDisconnected() is reached with errorCode: " + statusCode);
        // Unlike onDisconnected, this goes through setPlaybackLocation and leaves playerState
        // unchanged.
        activity.setPlaybackLocation(PlaybackLocation.LOCAL);
    }

    @Override
    public void onFailed(int error, int reason) {
    }

    @Override
    public void onConnectionSuspended(int status) {
        // Both connection toasts only inform the user; the player and the state fields are left as
        // they are.
        ActivityUiUtils.showToast(activity, R.string.connection_temp_lost);
    }

    @Override
    public void onConnectivityRecovered() {
        ActivityUiUtils.showToast(activity, R.string.connection_recovered);
    }

}

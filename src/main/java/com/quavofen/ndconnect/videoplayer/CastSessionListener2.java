/*
 * Relays cast session callbacks from the library base class d to LocalPlayerActivity by writing
 * the activity's playback state and location fields, calling its methods and showing toasts. The
 * a(ApplicationMetadata, String, boolean) override is the only one here that can close the
 * activity, and it does so only while selected media is playing locally.
 */
package com.quavofen.ndconnect.videoplayer;

import android.util.Log;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.a.d;
import com.quavofen.ndconnect.R;

/**
 * Reacts to cast session events for the local player. When an application is launched on a cast
 * device while media plays locally, playback moves to the cast device and this activity finishes.
 */
class CastSessionListener2 extends d {
    final LocalPlayerActivity activity;

    CastSessionListener2(LocalPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void d() {
        try {
            // Stores whatever castManager.x() returns as the remote media info; if it throws, the
            // exception is dropped and the previous value stays.
            activity.remoteMediaInfo = activity.castManager.x();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void b() {
        Log.d("LocalPlayerActivity", "onDisconnected() is reached");
        // Only the two fields change here; updatePlaybackLocation is not called and the video view
        // is left alone.
        activity.playbackState = PlayerState2.PAUSED;
        activity.playbackLocation = PlaybackTarget.LOCAL;
    }

    @Override
    public void a(ApplicationMetadata applicationMetadata, String sessionId,
            boolean wasLaunched) {
        Log.d("LocalPlayerActivity", "onApplicationLaunched() is reached");

        // With no selected media nothing happens.
        if(null != activity.selectedMedia) {
            if (activity.playbackState == PlayerState2.PLAYING) {
                activity.videoView.pause();

                try {
                    // The remote side starts from the local seek bar position. finish runs only
                    // after loadRemoteMedia returns, so if that call fails the activity stays open
                    // and handleException deals with the error.
                    activity.loadRemoteMedia(activity.seekBar.getProgress(), true);
                    activity.finish();
                } catch (Exception e) {
                    ActivityUiUtils.handleException(activity, e);
                }
            } else {
                // When not playing locally, only the location switches to remote and the activity
                // stays open.
                activity.updatePlaybackLocation(PlaybackTarget.REMOTE);
            }
        }
    }

    @Override
    public void d(int statusCode) {
        Log.d("LocalPlayerActivity",
                "onApplicationDisconnected() is reached with errorCode: " + statusCode);
        // Goes through updatePlaybackLocation, unlike b(), which only sets the field.
        activity.updatePlaybackLocation(PlaybackTarget.LOCAL);
    }

    @Override
    public void a(int error, int reason) {
    }

    @Override
    public void a(int status) {
        ActivityUiUtils.showToast(activity, R.string.connection_temp_lost);
    }

    @Override
    public void c() {
        ActivityUiUtils.showToast(activity, R.string.connection_recovered);
    }

}

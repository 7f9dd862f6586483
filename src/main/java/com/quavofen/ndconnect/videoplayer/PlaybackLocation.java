/*
 * Where playback runs, read by the seek, progress and cast listeners.
 */
package com.quavofen.ndconnect.videoplayer;

/**
 * Defining where the playback will take place.
 */
public enum PlaybackLocation {
    /**
     * LOCAL uses the activity's video view; REMOTE is chosen when a cast application launches.
     */
    LOCAL,
    REMOTE
}

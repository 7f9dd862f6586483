package com.quavofen.ndconnect.pixi;

/**
 * ProgressRunnable reads the media player position only for LOCAL playback.
 */
public enum PlaybackSource {

    /**
     * Local playback.
     */
    LOCAL,

    /**
     * Remote playback.
     */
    REMOTE
}

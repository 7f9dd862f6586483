package com.quavofen.ndconnect.pixi;

/**
 * A plain list of states; nothing in this enum restricts moves between them.
 */
public enum PlaybackState {

    /**
     * Video is playing
     */
    PLAYING,

    /**
     * Video is paused
     */
    PAUSED,

    /**
     * Video is buffering
     */
    BUFFERING,

    /**
     * Not playing anything
     */
    IDLE
}

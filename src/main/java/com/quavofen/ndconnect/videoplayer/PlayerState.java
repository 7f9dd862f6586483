/*
 * Player states that the video activity and its listeners share through playerState.
 */
package com.quavofen.ndconnect.videoplayer;

public enum PlayerState {
    /**
     * In the listeners, only PLAYING changes what seeking and cast launches do.
     */
    PLAYING,
    PAUSED,
    BUFFERING,
    IDLE
}

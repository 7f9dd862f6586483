package com.quavofen.ndconnect.videoplayer;

public enum PlayerState2 {
    /**
     * In the listeners, only PLAYING changes what seeking and cast launches do.
     */
    PLAYING,
    PAUSED,
    BUFFERING,
    IDLE
}

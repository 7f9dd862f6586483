package com.quavofen.ndconnect;

/**
 * Internal connection states
 */
enum ConnectionState {
    /**
     * NONE means no call of that mode is placed. Hangups return a mode to NONE.
     */
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
}

package com.quavofen.ndconnect;

/**
 * Internal definitions of which calls a tunnel places.
 */
public enum ConnectionMode {
    /**
     * P2P and Relay modes are allowed
     */
    Relay_P2P,
    /**
     * Relay mode only
     */
    Relay,
    /**
     * P2P mode only
     */
    P2P
}

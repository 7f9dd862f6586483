package com.quavofen.ndconnect.pixi;

/**
 * Marker interface with no methods; implementers take on no obligations.
 */
public interface EventsListener {
}

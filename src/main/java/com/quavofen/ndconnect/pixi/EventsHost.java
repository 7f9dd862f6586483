/*
 * Lets a component ask its host to stop the status timer the host runs.
 */
package com.quavofen.ndconnect.pixi;

public interface EventsHost {
    public void stopStatusTimer();
}

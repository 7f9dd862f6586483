// Stand-in for TransientNetworkDisconnectionException of the Cast Companion Library (com.google.sample.castcompanionlibrary; not served by any registry).
package com.google.sample.castcompanionlibrary.cast.exceptions;

/** Thrown by a cast call while the link to the cast device is briefly lost. */
public class TransientNetworkDisconnectionException extends Exception {
    public TransientNetworkDisconnectionException() {
        super("The link to the cast device is briefly lost");
    }
}

// Stand-in for NoConnectionException of the Cast Companion Library (com.google.sample.castcompanionlibrary; not served by any registry).
package com.google.sample.castcompanionlibrary.cast.exceptions;

/** Thrown by a cast call when no cast device is connected. */
public class NoConnectionException extends Exception {
    public NoConnectionException() {
        super("No cast device is connected");
    }
}

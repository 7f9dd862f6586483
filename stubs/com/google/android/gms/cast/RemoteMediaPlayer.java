// Stand-in for RemoteMediaPlayer of Google Play services' cast API (com.google.android.gms.cast; not served by any registry).
package com.google.android.gms.cast;

/** The player of a cast device; no device is ever found here, so none is made. */
public final class RemoteMediaPlayer {
    /**
     * Private, unlike the public constructor in Play services.
     */
    private RemoteMediaPlayer() {
    }
}

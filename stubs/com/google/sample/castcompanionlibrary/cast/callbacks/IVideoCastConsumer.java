// Stand-in for IVideoCastConsumer of the Cast Companion Library (com.google.sample.castcompanionlibrary; not served by any registry).
package com.google.sample.castcompanionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/** Hears the events of a cast session. */
public interface IVideoCastConsumer {
    /**
     * Holds only part of the library's callbacks, which also include
     * onRemoteMediaPlayerStatusUpdated.
     */
    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void onRemoteMediaPlayerMetadataUpdated();

    void onDisconnected();

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();
}

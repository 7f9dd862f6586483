// Stand-in for VideoCastManager of the Cast Companion Library (com.google.sample.castcompanionlibrary; not served by any registry): no cast device is ever found, so the app plays locally.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The app's handle on cast devices. This stand-in finds none: it is never connected, its calls
 * that need a device throw NoConnectionException, the route button stays hidden and the player
 * status is idle.
 */
public class VideoCastManager {
    private static final String TAG = "VideoCastManager";
    /** MediaStatus.PLAYER_STATE_IDLE */
    private static final int PLAYER_STATE_IDLE = 1;
    private static VideoCastManager instance;

    private final Set<IVideoCastConsumer> consumers = new LinkedHashSet<IVideoCastConsumer>();
    private Context context;
    private int visibleUis;

    private VideoCastManager(Context context) {
        this.context = context;
    }

    /**
     * Makes the manager on first use, unlike the library, which throws CastException unless
     * initialize ran first.
     */
    public static synchronized VideoCastManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCastManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public boolean isConnected() {
        // No device discovery is possible here, so there is never a session.
        return false;
    }

    public void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!isConnected()) {
            throw new NoConnectionException();
        }
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return false;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return null;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return null;
    }

    public int getPlaybackStatus() {
        // Always idle here, whereas the library reports the remote player's state.
        return PLAYER_STATE_IDLE;
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
    }

    public void incrementVolume(double delta) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
    }

    public void startCastControllerActivity(Context context, MediaInfo mediaInfo, int position, boolean shouldStart) {
        // Only logs, whereas the library opens its cast controller activity.
        Log.w(TAG, "no cast device to hand the media to");
    }

    public void onTargetActivityInvoked(Context context) {
        this.context = context;
    }

    public synchronized void addVideoCastConsumer(IVideoCastConsumer consumer) {
        if (consumer != null) {
            consumers.add(consumer);
        }
    }

    public synchronized void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        consumers.remove(consumer);
    }

    public synchronized void incrementUiCounter() {
        visibleUis++;
    }

    public synchronized void decrementUiCounter() {
        if (visibleUis > 0) {
            visibleUis--;
        }
    }

    public void clearContext(Context context) {
        if (this.context == context) {
            this.context = null;
        }
    }

    /** Hides the cast button in this menu, as there is no cast device to offer. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }
}

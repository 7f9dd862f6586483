/*
 * Holds the fragment so that a queued retry calls its connect() on the thread whose handler runs
 * it.
 */
package com.quavofen.ndconnect.pixi;

/**
 * Posted by StatusChangeListener to retry the connection. onPause removes it.
 */
final class HumidityConnectRunnable implements Runnable {
    final HumiditySettingFragment fragment;

    HumidityConnectRunnable(HumiditySettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.connect();
    }
}

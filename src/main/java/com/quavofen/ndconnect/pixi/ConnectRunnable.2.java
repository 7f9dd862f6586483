package com.quavofen.ndconnect.pixi;

/**
 * Lets the Handler call connect() after a delay.
 */
class ConnectRunnable implements Runnable {
    final PixiSensitivityFragment fragment;

    ConnectRunnable(PixiSensitivityFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        this.fragment.connect();
    }
}

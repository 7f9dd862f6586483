package com.quavofen.ndconnect.pixi;

/**
 * Posted by StatusChangeListener to retry the connection. onPause removes it.
 */
final class ConnectRunnable2 implements Runnable {
    final HumiditySettingFragment fragment;

    ConnectRunnable2(HumiditySettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.connect3();
    }
}

package com.quavofen.ndconnect.pixi;

/**
 * Posted on the handler to call connect2 again after a delay.
 */
class ConnectRunnable implements Runnable {
    final PixiGeneralSettingFragment f;

    ConnectRunnable(PixiGeneralSettingFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void run() {
        f.connect2();
    }
}

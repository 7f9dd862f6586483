package com.quavofen.ndconnect.pixi;

/**
 * Posted on the handler to connect again after a delay: connect() of the general settings
 * fragment, or connect() of the sensitivity fragment.
 */
class ConnectRunnable implements Runnable {
    final PixiGeneralSettingFragment f;
    final PixiSensitivityFragment fragment;

    ConnectRunnable(PixiGeneralSettingFragment fragment) {
        this.f = fragment;
        this.fragment = null;
    }

    ConnectRunnable(PixiSensitivityFragment fragment) {
        this.f = null;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (f != null) {
            f.connect();
        } else {
            this.fragment.connect();
        }
    }
}

/*
 * Cancel handler that hangs up the P2P connection, then the relay connection, and only then
 * finishes the activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.CancelCallback;

class MainFinishCallback implements CancelCallback {
    final SettingsMainActivity activity;

    MainFinishCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void onCancel() {
        this.activity.hangupP2P();
        this.activity.hangupRelay();
        this.activity.finish();
    }
}

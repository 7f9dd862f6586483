/*
 * On cancel, hangs up both the P2P call and the relay call before finishing the activity, so
 * neither is left open when the screen closes.
 */
package com.quavofen.ndconnect.camerastream;

import com.quavofen.ndconnect.util.CancelCallback;

class ExitCallbackImpl implements CancelCallback {

    final NextCamActivity activity;

    ExitCallbackImpl(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.hangupP2P();
        activity.hangupRelay();
        activity.finish();
    }
}

/*
 * Closes the remote activity when the user confirms a dialog. It reaches the activity through the
 * call-state callback that created this listener.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.ConfirmListener;

class ConnectionFinishListener implements ConfirmListener{
    final P2pCallStateCallback callback;

    ConnectionFinishListener(P2pCallStateCallback p2pCallStateCallback){
        callback = p2pCallStateCallback;
    }

    @Override
    public void onConfirm() {
        callback.connection.finish();
    }
}

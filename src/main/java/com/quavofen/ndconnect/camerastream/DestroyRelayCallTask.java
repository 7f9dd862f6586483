/*
 * Calls destroy on a relay call on a background thread, keeping that teardown off the calling
 * thread. Only the first argument given to execute is used, so at least one is required.
 */
package com.quavofen.ndconnect.camerastream;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class DestroyRelayCallTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {

    final NextCamActivity activity;

    DestroyRelayCallTask(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(TcpProxyOverTcpRelayCall... cameras) {
        cameras[0].destroy();
        return null;
    }
}

/*
 * Calls destroy on a UDP call on a background thread, keeping that teardown off the calling
 * thread. Only the first argument given to execute is used, so at least one is required.
 */
package com.quavofen.ndconnect.camerastream;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class DestroyUdpCallTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {

    final NextCamActivity activity;

    DestroyUdpCallTask(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(TcpProxyOverUdpCall... cameras) {
        cameras[0].destroy();
        return null;
    }
}

/*
 * Calls destroy() on the first P2P call passed to it, off the main thread; RemoteTunnel.hangupP2P
 * starts it and then drops its own reference.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class P2pCallDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
    final RemoteTunnel tunnel;

    P2pCallDestroyTask(RemoteTunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    protected Void doInBackground(TcpProxyOverUdpCall... params) {
        params[0].destroy();
        return null;
    }
}

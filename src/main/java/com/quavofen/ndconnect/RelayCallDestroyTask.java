/*
 * Destroys the relay call passed as the first execute argument on a background thread. Each
 * constructor sets one owner field and leaves the other null.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class RelayCallDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {

    final CBUService service;
    final RemoteTunnel tunnel;

    RelayCallDestroyTask(CBUService cBUService) {
        this.service = cBUService;
        this.tunnel = null;
    }

    RelayCallDestroyTask(RemoteTunnel tunnel) {
        this.tunnel = tunnel;
        this.service = null;
    }

    @Override
    protected Void doInBackground(TcpProxyOverTcpRelayCall... params) {
        params[0].destroy();
        return null;
    }
}

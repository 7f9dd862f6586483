package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

/**
 * Destroys a relay call off the calling thread. Only params[0] is used.
 */
class TunnelRelayDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {
    final RemoteTunnel tunnel;

    TunnelRelayDestroyTask(RemoteTunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    protected Void doInBackground(TcpProxyOverTcpRelayCall... params) {
        params[0].destroy();
        return null;
    }
}

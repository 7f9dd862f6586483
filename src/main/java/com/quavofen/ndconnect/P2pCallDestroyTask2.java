package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

/**
 * Destroys the P2P call on the AsyncTask worker thread instead of the caller's thread.
 */
class P2pCallDestroyTask2 extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
    final SettingsMainActivity activity;

    P2pCallDestroyTask2(SettingsMainActivity activity) {
        this.activity = activity;
    }

    protected Void doInBackground(TcpProxyOverUdpCall... params) {
        return destroyCall(params);
    }

    protected Void destroyCall(TcpProxyOverUdpCall... tcpProxyOverUdpCalls) {
        // Only the first argument is destroyed; an empty array throws.
        tcpProxyOverUdpCalls[0].destroy();
        return null;
    }
}

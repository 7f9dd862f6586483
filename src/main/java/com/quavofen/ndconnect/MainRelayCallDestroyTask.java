/*
 * Same shape as the P2P destroy task, but for a relay call. Callers execute it with the call,
 * doInBackground forwards to destroyCall, and the activity reference is stored but never read.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

/**
 * Destroys the relay call on the AsyncTask worker thread instead of the caller's thread.
 */
class MainRelayCallDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {
    final SettingsMainActivity activity;

    MainRelayCallDestroyTask(SettingsMainActivity activity) {
        this.activity = activity;
    }

    protected Void doInBackground(TcpProxyOverTcpRelayCall... params) {
        return destroyCall(params);
    }

    protected Void destroyCall(TcpProxyOverTcpRelayCall... tcpProxyOverTcpRelayCalls) {
        // Only the first argument is destroyed; an empty array throws.
        tcpProxyOverTcpRelayCalls[0].destroy();
        return null;
    }
}

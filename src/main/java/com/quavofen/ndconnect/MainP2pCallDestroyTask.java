/*
 * Callers execute this task with the call to destroy. doInBackground forwards to destroyCall,
 * returns null and has no completion step. The activity reference is stored but never read.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

/**
 * Destroys the P2P call on the AsyncTask worker thread instead of the caller's thread.
 */
class MainP2pCallDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
    final SettingsMainActivity activity;

    MainP2pCallDestroyTask(SettingsMainActivity activity) {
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

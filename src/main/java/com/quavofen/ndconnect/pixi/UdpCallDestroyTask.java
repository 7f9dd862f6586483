/*
 * Runs destroy on the first UDP call passed to execute, on the AsyncTask background thread. Only
 * the first argument is used.
 */
package com.quavofen.ndconnect.pixi;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class UdpCallDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
    
    final PixiRemoteActivity activity;
    
    UdpCallDestroyTask(PixiRemoteActivity activity) {
        this.activity = activity;
    }
    
    @Override
    protected Void doInBackground(TcpProxyOverUdpCall... params) {
        params[0].destroy();
        return null;
    }
}

/*
 * Runs destroy on the first relay call passed to execute, on the AsyncTask background thread
 * instead of the caller's thread. Extra arguments are ignored, and passing none throws.
 */
package com.quavofen.ndconnect.pixi;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class RelayCallDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {
    
    final PixiRemoteActivity activity;
    
    RelayCallDestroyTask(PixiRemoteActivity activity) {
        this.activity = activity;
    }
    
    @Override
    protected Void doInBackground(TcpProxyOverTcpRelayCall... params) {
        params[0].destroy();
        return null;
    }
}

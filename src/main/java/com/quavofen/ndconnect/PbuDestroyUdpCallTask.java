/*
 * Hangs up a P2P call on a pool thread through AsyncTask; the raw argument array is cast to the
 * P2P call type and handed on.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class PbuDestroyUdpCallTask extends AsyncTask {
    final PBUService service;

    @Override
    protected Object doInBackground(Object... callObjs) {
        // The first argument must be a TcpProxyOverUdpCall, otherwise the cast throws
        // ClassCastException.
        return destroyCall((TcpProxyOverUdpCall) callObjs[0]);
    }

    PbuDestroyUdpCallTask(PBUService pBUService) {
        this.service = pBUService;
    }

    /**
     * Destroys only the first call passed, off the main thread. An empty argument list throws.
     */
    protected Void destroyCall(TcpProxyOverUdpCall... p2pCalls) {
        p2pCalls[0].destroy();
        return null;
    }
}

/*
 * Hangs up a relay call on a pool thread through AsyncTask; the raw argument array is cast to the
 * relay call type and handed on.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class PbuDestroyRelayCallTask extends AsyncTask {
    final PBUService service;

    @Override
    protected Object doInBackground(Object... callObjs) {
        // The cast takes the first argument only, so execute must be given at least one
        // TcpProxyOverTcpRelayCall.
        return destroyCall((TcpProxyOverTcpRelayCall) callObjs[0]);
    }

    PbuDestroyRelayCallTask(PBUService pBUService) {
        this.service = pBUService;
    }

    /**
     * Destroys only the first relay call passed, off the main thread. An empty argument list
     * throws.
     */
    protected Void destroyCall(TcpProxyOverTcpRelayCall... relayCalls) {
        relayCalls[0].destroy();
        return null;
    }
}

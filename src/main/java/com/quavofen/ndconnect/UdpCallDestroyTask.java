/*
 * Destroys the UDP call passed as the first execute argument on a background thread, off the
 * caller's thread.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class UdpCallDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {

    final CBUService service;

    UdpCallDestroyTask(CBUService cBUService) {
        this.service = cBUService;
    }

    @Override
    protected Void doInBackground(TcpProxyOverUdpCall... params) {
        params[0].destroy();
        return null;
    }
}

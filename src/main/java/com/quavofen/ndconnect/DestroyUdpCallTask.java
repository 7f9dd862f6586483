/*
 * Destroys a UDP proxy call on a background thread. Only the first argument passed to execute() is
 * used, and the service field is never read.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class DestroyUdpCallTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
	final public EjectService service;

	DestroyUdpCallTask(EjectService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(TcpProxyOverUdpCall... calls) {
		calls[0].destroy();
		return null;
	}
}

/*
 * Destroys a relay proxy call on a background thread. Only the first argument passed to execute()
 * is used, and the service field is never read.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class DestroyRelayCallTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {
	final public EjectService service;

	DestroyRelayCallTask(EjectService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(TcpProxyOverTcpRelayCall... calls) {
		calls[0].destroy();
		return null;
	}
}

/*
 * Destroys a TCP-relay proxy call on a background thread, so the teardown does not run on the UI
 * thread.
 */
package com.quavofen.ndconnect.instantupload;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class TcpRelayProxyDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {
	final InstantUploadService service;

	TcpRelayProxyDestroyTask(final InstantUploadService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(final TcpProxyOverTcpRelayCall... params) {
		return destroyCall(params);
	}

	protected Void destroyCall(final TcpProxyOverTcpRelayCall... uc) {
		// Only the first argument passed to execute is destroyed, and calling it with no argument
		// throws ArrayIndexOutOfBoundsException.
		uc[0].destroy();
		return null;
	}
}

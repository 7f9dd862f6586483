/*
 * Destroys a UDP-based proxy call on a background thread rather than on the caller's thread.
 */
package com.quavofen.ndconnect.instantupload;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class UdpProxyDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {
	final InstantUploadService service;

	UdpProxyDestroyTask(final InstantUploadService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(final TcpProxyOverUdpCall... params) {
		return destroyCall(params);
	}

	protected Void destroyCall(final TcpProxyOverUdpCall... uc) {
		// Only uc[0] is destroyed. Any further calls passed to execute are ignored.
		uc[0].destroy();
		return null;
	}
}

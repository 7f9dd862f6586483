/*
 * AsyncTask that destroys a UDP proxy call on a background thread instead of the caller's.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class UdpCallDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void> {

	final FileListActivity activity;

	UdpCallDestroyTask(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(TcpProxyOverUdpCall... params) {
		// Only params[0] is destroyed, and executing with no argument throws.
		params[0].destroy();
		return null;
	}
}

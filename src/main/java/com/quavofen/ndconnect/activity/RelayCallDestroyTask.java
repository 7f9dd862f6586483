/*
 * AsyncTask that destroys a relay call on a background thread instead of the caller's.
 */
package com.quavofen.ndconnect.activity;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class RelayCallDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void> {

	final FileListActivity activity;

	RelayCallDestroyTask(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(TcpProxyOverTcpRelayCall... params) {
		// Only the first call given to execute is destroyed, and executing with none throws.
		params[0].destroy();
		return null;
	}
}

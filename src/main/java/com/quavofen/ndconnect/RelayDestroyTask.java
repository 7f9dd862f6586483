/*
 * Destroys the first TcpProxyOverTcpRelayCall passed to execute, doing it on the AsyncTask
 * background thread instead of the UI thread.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;

class RelayDestroyTask extends AsyncTask<TcpProxyOverTcpRelayCall, Void, Void>
{
	final LauncherActivity activity;
	
	RelayDestroyTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(TcpProxyOverTcpRelayCall... params)
	{
		// Only params[0] is destroyed; any further arguments are ignored.
		params[0].destroy();
		return null;
	}
}

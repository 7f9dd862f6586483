/*
 * Destroys the first TcpProxyOverUdpCall passed to execute, doing it on the AsyncTask background
 * thread instead of the UI thread.
 */
package com.quavofen.ndconnect;

import android.os.AsyncTask;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;

class AccessoryDestroyTask extends AsyncTask<TcpProxyOverUdpCall, Void, Void>
{
	final LauncherActivity activity;
	
	AccessoryDestroyTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(TcpProxyOverUdpCall... params)
	{
		// Only params[0] is destroyed; any further arguments are ignored.
		params[0].destroy();
		return null;
	}
}

/*
 * Timer task that posts message code 2 to the activity's uiHandler on each run, so the work is
 * done on the handler's thread and not the timer thread.
 */
package com.quavofen.ndconnect;

import android.os.Message;

import java.util.TimerTask;

class NetworkPollTask extends TimerTask
{
	final LauncherActivity activity;
	
	NetworkPollTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		Message msg = activity.uiHandler.obtainMessage(2);
		activity.uiHandler.sendMessage(msg);
	}
}

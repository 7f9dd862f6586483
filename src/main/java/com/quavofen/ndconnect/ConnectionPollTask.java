/*
 * Timer task that posts message code 1 to the activity's uiHandler on each run, so the work is
 * done on the handler's thread and not the timer thread.
 */
package com.quavofen.ndconnect;

import android.os.Message;

import java.util.TimerTask;

class ConnectionPollTask extends TimerTask
{
	final LauncherActivity activity;
	
	ConnectionPollTask(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		Message msg = activity.uiHandler.obtainMessage(1);
		activity.uiHandler.sendMessage(msg);
	}
}

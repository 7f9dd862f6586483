/*
 * Runs on the timer's thread and posts message 1 to the activity's handler, so stale plug devices
 * are pruned on the handler's thread instead.
 */
package com.quavofen.ndconnect;

import android.os.Message;

import java.util.TimerTask;

class PixiScanTimerTask extends TimerTask {

	final ChoosePixiActivity activity;

	PixiScanTimerTask(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Message m = activity.uiHandler.obtainMessage(1);
		activity.uiHandler.sendMessage(m);
	}

}

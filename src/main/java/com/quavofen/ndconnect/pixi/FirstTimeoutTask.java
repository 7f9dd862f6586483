/*
 * Timer task that posts message code 1 to the activity's handler, so the handler's thread, not the
 * Timer's thread, acts on it.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Message;

import java.util.TimerTask;

class FirstTimeoutTask extends TimerTask {

	final PixiRemoteActivity activity;
	
	FirstTimeoutTask(PixiRemoteActivity activity) {
		this.activity = activity;
	};
	
	@Override
	public void run() {
		Message message = activity.handler.obtainMessage(1);
		activity.handler.sendMessage(message);
	}
	
}

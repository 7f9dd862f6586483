/*
 * Timer task that posts message code 2 to the activity's handler, letting the handler tell this
 * timeout apart from code 1, on its own thread.
 */
package com.quavofen.ndconnect.pixi;

import android.os.Message;

import java.util.TimerTask;

class SecondTimeoutTask extends TimerTask {

	final PixiRemoteActivity activity;
	
	SecondTimeoutTask(PixiRemoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Message message = activity.handler.obtainMessage(2);
		activity.handler.sendMessage(message);
	}

}

package com.quavofen.ndconnect;

import android.os.Message;

import java.util.TimerTask;

/**
 * When the scan timer fires, sends a message with what set to 1 to the activity's handler, so the
 * timeout is handled on that handler's thread and not on the timer thread.
 */
class ScanTimeoutTask extends TimerTask {

	final ChooseDeviceActivity activity;

	ScanTimeoutTask(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run() {
		Message message = this.activity.handler.obtainMessage(1);
		this.activity.handler.sendMessage(message);
	}

}

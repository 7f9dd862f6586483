/*
 * Runs when a DeviceWaitDialog times out. It dismisses the dialog, then sends the activity's
 * handler a what 1, arg1 13 message with the timeout text as obj.
 */
package com.quavofen.ndconnect;

import android.os.Message;

class WaitTimeoutTask implements Runnable {
	final public DeviceWaitDialog owner;

	String message;
	
	public WaitTimeoutTask(DeviceWaitDialog owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		owner.dismiss();
		Message msg = owner.activity.handler.obtainMessage(1, 13, 0);
		msg.obj = message;
		owner.activity.handler.sendMessage(msg);
	}
}

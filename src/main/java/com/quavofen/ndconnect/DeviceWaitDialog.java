/*
 * Shows a non-cancelable progress dialog while waiting for a reply from one device address, and
 * schedules a WaitTimeoutTask that dismisses it and reports the timeout text. Replies are checked
 * with matches(), and dismiss() cancels the pending timeout.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.Handler;

class DeviceWaitDialog {
	final public DeviceListActivity activity;

	boolean cancelled;
	long timeoutMillis;
	String targetAddress;
	ProgressDialog dialog;
	Handler handler;
	WaitTimeoutTask timeoutTask;
	
	DeviceWaitDialog(DeviceListActivity activity) {
		this.activity = activity;
		// A Handler built with no argument binds to the constructing thread's Looper, so this
		// object must be created on a thread that has one.
		handler = new Handler();
		cancelled = false;
		timeoutMillis = 30000;
	}

	public void show(final String address, long timeoutMillis, String message, String timeoutMessage) {
		targetAddress = address;
		cancelled = false;
		if (dialog == null) {
			dialog = ProgressDialog.show(activity.context, "", message);
			dialog.setCancelable(false);
			dialog.setMessage(message);
		} else
			dialog.setMessage(message);
		
		// Calling show() again reuses the dialog and replaces the earlier timeout, so only the
		// latest timeout can fire.
		if (timeoutTask != null)
			handler.removeCallbacks(timeoutTask);				
		timeoutTask = new WaitTimeoutTask(this, timeoutMessage);
		handler.postDelayed(timeoutTask, timeoutMillis);			
	}
	
	public void dismiss() {
		handler.removeCallbacks(timeoutTask);				
		timeoutTask = null;

		cancelled = true;
		if(dialog != null) {
			if(dialog.isShowing()) {
				dialog.dismiss();
				// The reference is cleared only when the dialog was showing; otherwise it is kept
				// and reused by the next show().
				dialog = null;
			}
		}
	}
	
	public boolean matches(String address) {
		// Returns false after dismiss(), so late replies for the same address are ignored.
		return !cancelled && address.equals(targetAddress);
	}
}

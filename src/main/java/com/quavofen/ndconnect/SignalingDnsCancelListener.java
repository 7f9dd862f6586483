/*
 * Cancelling the DNS dialog cancels its task with interruption, so AsyncTask skips showResult.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class SignalingDnsCancelListener implements DialogInterface.OnCancelListener {

	final SignalingDnsTask task;

	SignalingDnsCancelListener(SignalingDnsTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}

/*
 * When the loading dialog is cancelled, requests cancellation of the LoadIntervalTask, allowing
 * its running thread to be interrupted, and then finishes its activity.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class LoadIntervalCancelListener implements DialogInterface.OnCancelListener {
    final LoadIntervalTask task;

    LoadIntervalCancelListener(LoadIntervalTask task) {
	this.task = task;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
		task.activity.finish();
	}
}

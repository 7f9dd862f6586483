/*
 * When the uploading dialog is cancelled, requests cancellation of the UploadIntervalTask,
 * allowing its running thread to be interrupted.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class UploadIntervalCancelListener implements DialogInterface.OnCancelListener {
    final UploadIntervalTask task;

    UploadIntervalCancelListener(UploadIntervalTask task) {
	this.task = task;
    }

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}

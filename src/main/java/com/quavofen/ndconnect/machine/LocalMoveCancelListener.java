/*
 * Cancel button handler for a local-to-remote move: sets only the upload cancel flag on the shared
 * callback, then cancels the task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class LocalMoveCancelListener implements DialogInterface.OnClickListener {
	final LocalMoveTask task;
	
	LocalMoveCancelListener(LocalMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.host.callback.setUploadCancelled(true);
		task.cancel(true);
	}
}

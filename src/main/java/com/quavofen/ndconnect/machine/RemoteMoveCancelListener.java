/*
 * Cancel button handler for a remote-to-local move: sets only the download cancel flag on the
 * shared callback, then cancels the task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class RemoteMoveCancelListener implements DialogInterface.OnClickListener {
	final RemoteMoveTask task;
	
	RemoteMoveCancelListener(RemoteMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.host.callback.setDownloadCancelled(true);
		task.cancel(true);
	}
}

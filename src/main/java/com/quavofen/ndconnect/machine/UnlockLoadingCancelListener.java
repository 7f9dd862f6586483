/*
 * Cancel handler for the download stage: it sets the download-cancelled flag on the owner's
 * callback, then cancels the whole task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class UnlockLoadingCancelListener implements DialogInterface.OnClickListener {

	final FileOperationTask task;
	
	UnlockLoadingCancelListener(FileOperationTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.callback.setDownloadCancelled(true);
		task.cancel(true);
	}

}

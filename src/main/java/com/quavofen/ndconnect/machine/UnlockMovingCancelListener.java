/*
 * Cancel handler for the upload stage: it sets the upload-cancelled flag on the owner's callback,
 * then cancels the task, so later entries are not processed.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class UnlockMovingCancelListener implements DialogInterface.OnClickListener {

	final FileOperationTask task;
	
	UnlockMovingCancelListener(FileOperationTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.callback.setUploadCancelled(true);
		task.cancel(true);
	}

}

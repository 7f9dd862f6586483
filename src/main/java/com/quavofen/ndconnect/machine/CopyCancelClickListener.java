package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

/*
 * Implementation of OnClickListener to handle cancel request during copy
 * operation. This implementation will set all operations to cancel as well as
 * terminating the task
 */

class CopyCancelClickListener implements DialogInterface.OnClickListener {
	final CopyTask task;

	CopyCancelClickListener(CopyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The client flags are set before cancel(true), so the running transfer sees them. The
		// loop also stops at its next isCancelled check.
		task.controller.callback.setDownloadCancelled(true);
		task.controller.callback.setUploadCancelled(true);
		task.cancel(true);
	}
}

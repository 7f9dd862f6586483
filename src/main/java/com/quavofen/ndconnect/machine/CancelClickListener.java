/*
 * Handles the Cancel button of the zip-and-copy progress dialog: it sets the download-cancelled
 * flag on the owner and then cancels the task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

	private ZipCopyTask zipCopyTask;

	CancelClickListener(final ZipCopyTask zipCopyTask) {
		this.zipCopyTask = zipCopyTask;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		zipCopyTask.owner.lockHelper.setDownloadCancelled(true);
		zipCopyTask.cancel(true);
	}
}

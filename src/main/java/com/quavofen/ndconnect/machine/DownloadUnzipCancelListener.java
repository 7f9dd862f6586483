/*
 * Cancel button handler for the download-and-extract dialog: it sets the download-cancelled flag
 * on the manager's lock helper, then cancels the task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class DownloadUnzipCancelListener implements DialogInterface.OnClickListener {

	final DownloadUnzipTask task;
	
	DownloadUnzipCancelListener(DownloadUnzipTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.lockHelper.setDownloadCancelled(true);
		task.cancel(true);
	}

}

/*
 * Cancel button handler for a cache move: sets both the download and the upload cancel flags on
 * the shared callback, then cancels the task.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class CacheMoveCancelListener implements DialogInterface.OnClickListener {
	final CacheMoveTask task;
	
	CacheMoveCancelListener(CacheMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.host.callback.setDownloadCancelled(true);
		task.host.callback.setUploadCancelled(true);
		task.cancel(true);
	}
}

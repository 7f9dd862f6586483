/*
 * Negative-button handler for the download progress dialog. It first raises the storage helper's
 * download-cancelled flag, then cancels the owning DownloadTask and allows its worker thread to be
 * interrupted.
 */
package com.quavofen.ndconnect.activity;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {
	final DownloadTask task;

	CancelDownloadListener(DownloadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.owner.storageHelper.setDownloadCancelled(true);
		task.cancel(true);  
	}
}

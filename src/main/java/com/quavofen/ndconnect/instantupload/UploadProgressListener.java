/*
 * Progress callback handed to each file upload. It keeps a reference to its task, and progress
 * reports are ignored.
 */
package com.quavofen.ndconnect.instantupload;

import com.quavofen.ndconnect.command.DownloadProgressCallback;

class UploadProgressListener implements DownloadProgressCallback {
	final InstantUploadTask task;

	UploadProgressListener(final InstantUploadTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(final long percentage) {
	}
}

/*
 * Turns byte counts from a running download into a whole-number percentage on the download task's
 * progress dialog. It writes the dialog only when the percentage rises.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class DownloadProgressListener implements DownloadProgressCallback {
	final DownloadTask task;
	
	DownloadProgressListener(DownloadTask task) {
		this.task = task;

	}

	@Override
	public void onProgress(long downloaded) {
		// Integer percentage of the size stored by DownloadTask. For example, 512 of 2048 bytes
		// gives 25.
		int progress = (int)(100.0 * ((double) downloaded / task.fileSize));
		// Skips repeats and drops. Since lastProgress starts at 0, nothing is written until 1% is
		// reached.
		if(progress > task.lastProgress){
			task.lastProgress = progress;
			task.progressDialog.setProgress(task.lastProgress);
			NdLog.logDebug("!!!!!!",task.lastProgress+"");
		}
	}
}

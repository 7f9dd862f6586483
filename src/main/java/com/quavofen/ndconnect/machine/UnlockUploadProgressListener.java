/*
 * Converts byte counts reported during the upload into a percentage for the moving dialog;
 * totalBytes is set to the extracted file's length.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class UnlockUploadProgressListener implements DownloadProgressCallback {

	final FileOperationTask task;
	
	UnlockUploadProgressListener(FileOperationTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long progress) {
		int percent = (int)(((double)(task.baseBytes + progress) / task.totalBytes) * 100);
		// Only increases are shown; 600 of 1200 bytes with baseBytes 0 gives 50.
		if (percent > task.lastPercent) {
			task.lastPercent = percent;
			task.progressDialog.setProgress(task.lastPercent);
			NdLog.logDebug("!!!!!!", task.lastPercent + "");
		}
	}

}

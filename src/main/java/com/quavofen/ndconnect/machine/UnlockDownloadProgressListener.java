/*
 * Maps downloaded byte counts to the percentage shown on the task's current download bar.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class UnlockDownloadProgressListener implements DownloadProgressCallback {

	final FileOperationTask task;
	
	UnlockDownloadProgressListener(FileOperationTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long progress) {
		// For example, baseBytes 0, progress 300 and totalBytes 1200 give 25.
		int percent = (int)(((double)(task.baseBytes + progress) / task.totalBytes) * 100);
		// Equal or smaller percentages are dropped, so the bar never moves backward.
		if (percent > task.lastPercent) {
			task.lastPercent = percent;
			task.progressDialog.setProgress(task.lastPercent);
			NdLog.logDebug("!!!!!!", task.lastPercent + "");
		}
	}

}

/*
 * Turns byte counts reported during the archive download into a whole percentage on the task's
 * current progress dialog.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class DownloadUnzipProgressListener implements DownloadProgressCallback {

	final DownloadUnzipTask task;
	
	DownloadUnzipProgressListener(DownloadUnzipTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long progress) {
		// With baseBytes 0, progress 512 and totalBytes 2048 this gives 512/2048 times 100 = 25.
		int percent = (int)(((double)(task.baseBytes + progress) / task.totalBytes) * 100);
		// Only a value above lastPercent reaches the dialog, so repeated or smaller reports change
		// nothing.
		if (percent > task.lastPercent) {
			task.lastPercent = percent;
			task.progressDialog.setProgress(task.lastPercent);
			NdLog.logDebug("!!!!!!", task.lastPercent + "");
		}
	}

}

/*
 * Turns bytes uploaded for the current file into an overall percentage for LocalMoveTask and
 * updates the dialog only when that percentage rises.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class LocalMoveProgressListener implements DownloadProgressCallback {
	final LocalMoveTask task;
	
	LocalMoveProgressListener(LocalMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long doneBytes) {
		// Example: totalBytes 4000, doneBytes 1000 and 1000 bytes uploaded gives 50.
		int percent = (int)(100 * ((double)(task.doneBytes + doneBytes) / task.totalBytes));
		if(percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", "" + task.percent);
		}
	}
}

/*
 * Reports download progress for the first leg of a cache move, counting it against the doubled
 * total and moving the dialog's bar only forward.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class CacheFirstProgressListener implements DownloadProgressCallback {
	final CacheMoveTask task;
	
	CacheFirstProgressListener(CacheMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long doneBytes) {
		// Example: task.totalBytes 2000 (1000 doubled), task.doneBytes 0 and 500 bytes downloaded
		// gives 25.
		int percent = (int)(100 * ((double)(task.doneBytes + doneBytes) / task.totalBytes));
		if(percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", "" + task.percent);
		}
	}
}

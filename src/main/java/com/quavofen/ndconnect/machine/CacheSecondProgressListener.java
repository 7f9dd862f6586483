/*
 * Reports upload progress for the second leg of a cache move; adding task.segmentBytes places the
 * upload after its file's download.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class CacheSecondProgressListener implements DownloadProgressCallback {
	final CacheMoveTask task;
	
	CacheSecondProgressListener(CacheMoveTask task) {
		this.task = task;
	}
	
	@Override
	public void onProgress(long doneBytes) {
		// Example: totalBytes 2000, doneBytes 0, segmentBytes 1000 and 500 bytes uploaded gives
		// 75.
		int percent = (int)(100 * ((double)(task.doneBytes + task.segmentBytes + doneBytes) / task.totalBytes));
		if(percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", "" + task.percent);
		}
	}
}

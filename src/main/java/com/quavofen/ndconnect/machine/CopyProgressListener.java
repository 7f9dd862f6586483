/*
 * Converts per-file download progress into the zip-copy task's overall percentage and updates the
 * dialog only when it rises.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class CopyProgressListener implements DownloadProgressCallback {
	
	private ZipCopyTask zipCopyTask;

	CopyProgressListener(final ZipCopyTask zipCopyTask) {
		this.zipCopyTask = zipCopyTask;
	}
	
	@Override
	public void onProgress(long downloaded) {
		// Finished files plus bytes of the current one: (500 + 250) / 1000 gives 75.
		int current_percent = (int)(100*((double)(zipCopyTask.copiedSize+downloaded)/
				(double)zipCopyTask.totalSize));
		if (current_percent > zipCopyTask.percent){
			zipCopyTask.percent = current_percent;
			zipCopyTask.progressDialog.setProgress(zipCopyTask.percent);
			NdLog.logDebug("!!!!!!", ""+zipCopyTask.percent);
		}
	}
}

/*
 * Reports download progress of the firmware file into the percent counter shared with the upload
 * listener.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressCallback;

class FileProgressListener implements ProgressCallback {
	
	final FirmwareUploadTask task;
	
	FileProgressListener(FirmwareUploadTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long uploaded) {
		// During the download uploadedBytes is 0, so with totalBytes 2000, 500 bytes shows 25 and
		// a full download reaches 50.
		int currentPercent = (int)(((task.uploadedBytes + uploaded) / (double)task.totalBytes) * 100.0);
		if (currentPercent > task.lastPercent) {
			task.lastPercent = currentPercent;
			task.progressDialog.setProgress(task.lastPercent);
			NdLog.logDebug("!!!!!!", "" + task.lastPercent);
		}
	}
}

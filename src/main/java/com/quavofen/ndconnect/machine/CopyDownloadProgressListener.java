package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class CopyDownloadProgressListener implements DownloadProgressCallback {
	final CopyTask task;

	CopyDownloadProgressListener(CopyTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long numTransferredBytes) {
		// During a download: copiedSize 40, 10 bytes transferred and totalSize 200 give 25.
		int percent = (int) (100 * ((task.copiedSize + numTransferredBytes) / (double) task.totalSize));

		// Only a higher value is applied, so the bar never steps back.
		if (percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", task.percent + "");
		}
	}
}

/*
 * Reports upload progress of a copy as a share of the doubled total: finished bytes, plus the
 * current file's completed download, plus bytes uploaded so far, raising the dialog only upward.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class CopyEntryProgressListener implements DownloadProgressCallback {
	final CopyTask task;

	CopyEntryProgressListener(CopyTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long numTransferredBytes) {
		int percent = (int) (100 * ((task.copiedSize + task.currentFileSize + numTransferredBytes) / (double) task.totalSize));
		
		if (percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", task.percent + "");
		}
	}
}

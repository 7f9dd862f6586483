/*
 * Turns bytes copied into a percentage of task.totalSize and raises the dialog only when it grows;
 * with processedSize 0, 1000 of 4000 bytes gives 25.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressListener;

class LockProgressListener implements ProgressListener {
	final LockTask task;

	LockProgressListener(LockTask task) {
		this.task = task;
	}

	@Override
	public void onProgress(long transferredBytes) {
		int percent = (int) (100 * ((task.processedSize + transferredBytes) / (double) task.totalSize));
		if (percent > task.percent) {
			task.percent = percent;
			task.progressDialog.setProgress(task.percent);
			NdLog.logDebug("!!!!!!", task.percent + "");
		}
	}
	
}

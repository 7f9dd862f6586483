/*
 * When the progress dialog is cancelled, logs it and cancels the GetVideoRecordingsTask,
 * interrupting its background thread if it is running.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

import com.quavofen.ndconnect.util.NdLog;

class RecordingTaskCancelListener implements DialogInterface.OnCancelListener {
	final GetVideoRecordingsTask task;

	RecordingTaskCancelListener(GetVideoRecordingsTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		NdLog.logDebug(task.host.TAG, "GetVideoRecordingsTask():onCancel()");
		task.cancel(true);

	}
}

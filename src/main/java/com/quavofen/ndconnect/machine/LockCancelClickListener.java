package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

import com.quavofen.ndconnect.util.FileUtil;

/*
 * Implementation of OnClickListener to handle cancel request while the lock
 * file is copied. This implementation will set the copy to cancel as well as
 * terminating the task
 */

class LockCancelClickListener implements DialogInterface.OnClickListener {

	final LockTask task;

	LockCancelClickListener(LockTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The FileUtil flag is set before cancel(true); onProgressUpdate clears it again before
		// the next copy starts.
		FileUtil.setCancelled(true);
		task.cancel(true);
	}
}

/*
 * Confirm handler for the rename dialog that asks for a restart; it finishes the screen with
 * result 96.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class RenameRestartCallback implements ConfirmListener {

	final DeviceRenameTask task;

	RenameRestartCallback(DeviceRenameTask task) {
		this.task = task;
	}

	@Override
	public void onConfirm() {
		task.activity.setResult(96);
		task.activity.finish();
	}
}

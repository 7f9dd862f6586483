/*
 * Cancel callback for the password-check dialog. Cancelling the task means showVerifyResult never
 * runs.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.CancelCallback;

class VerifyCancelCallback implements CancelCallback {

	final AdminPasswordVerifyTask task;

	VerifyCancelCallback(AdminPasswordVerifyTask task) {
		this.task = task;
	}
	
	@Override
	public void onCancel() {
		task.cancel(true);
	}
}

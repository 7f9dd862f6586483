/*
 * Cancel button of the password-check dialog. cancel(true) may interrupt the worker thread, and
 * AsyncTask then skips onPostExecute.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class VerifyCancelClickListener implements DialogInterface.OnClickListener {
	
	final AdminPasswordVerifyTask task;

	VerifyCancelClickListener(AdminPasswordVerifyTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.cancel(true);
	}
}

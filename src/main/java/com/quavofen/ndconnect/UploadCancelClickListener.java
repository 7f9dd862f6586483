/*
 * Cancel button of the upload dialog. It sets the helper's download and upload cancel flags, then
 * cancels the task so onCancelled closes the dialog.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class UploadCancelClickListener implements DialogInterface.OnClickListener {
	
	final FirmwareUploadTask task;
	
	UploadCancelClickListener(FirmwareUploadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.activity.helper.setDownloadCancelled(true);
		task.activity.helper.setUploadCancelled(true);
		task.cancel(true);
	}
}

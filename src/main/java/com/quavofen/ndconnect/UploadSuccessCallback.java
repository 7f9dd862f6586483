/*
 * Confirm handler for the upload-success dialog; it finishes the firmware-update screen with
 * result 97.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class UploadSuccessCallback implements ConfirmListener {
	
	final FirmwareUploadTask task;

	UploadSuccessCallback(FirmwareUploadTask task) {
		this.task = task;
	}

	@Override
	public void onConfirm() {
		task.activity.setResult(97);
		task.activity.finish();
	}
}

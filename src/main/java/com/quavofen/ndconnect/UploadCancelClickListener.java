package com.quavofen.ndconnect;

import android.content.DialogInterface;

class UploadCancelClickListener implements DialogInterface.OnClickListener {
	
	final FirmwareUploadTask task;
	
	UploadCancelClickListener(FirmwareUploadTask task) {
		this.task = task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		task.activity.helper.setNavigationEnabled(true);
		task.activity.helper.setUploadEnabled(true);
		task.cancel(true);
	}
}

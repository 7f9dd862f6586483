/*
 * Cancels the load task, with interruption, when the user cancels its progress dialog.
 */
package com.quavofen.ndconnect.pixi;

import android.content.DialogInterface;

class LoadCancelListener implements DialogInterface.OnCancelListener {

	final ThermoDataLoadTask task;

	LoadCancelListener(ThermoDataLoadTask task) {
		this.task = task;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}

/*
 * Handles confirming the plain load-error message: it checks the hourly tab if hourly data is
 * cached under key 0, and otherwise backs out of the activity.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.ConfirmListener;

class FallbackDialogListener implements ConfirmListener {

	final ThermoDataLoadTask task;

	FallbackDialogListener(ThermoDataLoadTask task) {
		this.task = task;
	}

	@Override
	public void onConfirm() {
		// try hourly if data load fails
		if (task.fragment.aggregationCache.get(0) != null)
			task.fragment.intervalTabs
					.check(R.id.rb_interval_hour);
		else
			task.fragment.activity.onBackPressed();
	}
}

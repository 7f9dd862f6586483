/*
 * Answers the network-error retry dialog. The positive choice reloads the fragment's current
 * interval, and the negative one falls back to the hourly tab when hourly data is cached, or else
 * backs out.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.DualChoiceListener;

class RetryDialogListener implements DualChoiceListener {

	final ThermoDataLoadTask task;

	RetryDialogListener(ThermoDataLoadTask task) {
		this.task = task;
	}

	@Override
	public void onPositive() {
		task.fragment.loadInterval(task.fragment.interval);
	}

	@Override
	public void onNegative() {
		// fall back to the hourly tab, otherwise back out of activity
		if (task.fragment.aggregationCache.get(0) != null)
			task.fragment.intervalTabs
					.check(R.id.rb_interval_hour);
		else
			task.fragment.activity.onBackPressed();
	}
}

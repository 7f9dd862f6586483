/*
 * Answers the parse-error yes/no dialog. Yes reloads the current interval, and no falls back to
 * the cached hourly tab or backs out when there is none.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.DualChoiceListener;

class RetryYesNoListener implements DualChoiceListener {

	final ThermoDataLoadTask task;

	RetryYesNoListener(ThermoDataLoadTask task) {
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

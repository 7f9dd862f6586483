/*
 * Two-choice callback for retrying: positive reconnects to the associated device at deviceIndex,
 * looked up again on each call, and negative finishes the activity.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.DualChoiceListener;

class RetryListener implements DualChoiceListener {
	
	final FileListActivity activity;

	RetryListener(FileListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPositive() {
		activity.connectDevice(
				DeviceManager.associatedList.get(activity.deviceIndex).device);
	}

	@Override
	public void onNegative() {
		activity.finish();
	}
}

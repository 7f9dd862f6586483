/*
 * Two-choice callback: the positive choice connects to the associated device at the activity's
 * deviceIndex, and the negative one finishes the activity.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.DualChoiceListener;

class RemoteSessionListener implements DualChoiceListener {

	final FileListActivity activity;

	RemoteSessionListener(FileListActivity activity) {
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

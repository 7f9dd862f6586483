/*
 * Runnable that chooses the next screen from the shared associated-device list: with one or more
 * entries it opens the launcher, and with none it starts onboarding.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class IntroDbCheckTask implements Runnable {
	final IntroActivity activity;

	IntroDbCheckTask(final IntroActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		int deviceRowCount = DeviceManager.associatedList.size();
		NdLog.logDebug("IntroActivity", "DB ROWS: " + deviceRowCount);
		if (deviceRowCount > 0) {
			activity.startLauncher();
		} else {
			activity.startOnboarding();
		}
	}
	
}

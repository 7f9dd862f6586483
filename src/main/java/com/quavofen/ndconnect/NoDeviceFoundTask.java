package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class NoDeviceFoundTask implements Runnable {

	final ChooseDeviceActivity activity;

	NoDeviceFoundTask(ChooseDeviceActivity activity) {
		this.activity = activity;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Shows the empty-result message only if devices is still empty when this runs.
		if (this.activity.devices.size() == 0) {
			NdLog.logDebug("ChooseDeviceActivity", "No device found!");
			this.activity.showBottomNotification();
		}
	}

}

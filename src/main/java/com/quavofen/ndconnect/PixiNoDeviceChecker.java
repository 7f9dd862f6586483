/*
 * When run, shows the pairing result if no device group has been discovered, then cancels the
 * discovery task whether or not anything was found.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class PixiNoDeviceChecker implements Runnable {

	final ChoosePixiActivity activity;

	PixiNoDeviceChecker(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.discoveredByGroup.isEmpty()) {
			NdLog.logDebug("ChoosePixiActivity", "No device found!");
			activity.showPairingResult();
		}
		
		activity.cancelDiscoveryTask();
	}

}

/*
 * Asks the activity's BLE service to connect to one stored address. It does nothing when the
 * service is not bound at run time, and the boolean result is only logged.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class ConnectAttemptTask implements Runnable {

	private final String deviceAddress;
	final ChooseDeviceActivity activity;

	ConnectAttemptTask(ChooseDeviceActivity activity, String deviceAddress) {
		this.activity = activity;
		this.deviceAddress = deviceAddress;
	}

	@Override
	public void run() {
		if (this.activity.bleService != null) {
			boolean result = this.activity.bleService.connect(this.deviceAddress);
			NdLog.logInfo("BLE", "Attempting to connect:" + result);
		}
	}

}

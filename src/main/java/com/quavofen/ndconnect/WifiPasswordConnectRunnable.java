/*
 * Runnable that asks the activity's BLE service to connect to one stored address and logs the
 * returned flag; it does nothing while bleService is null.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class WifiPasswordConnectRunnable implements Runnable {

	final WifiPasswordActivity activity;
	private final String address;
	
	WifiPasswordConnectRunnable(WifiPasswordActivity activity, String address) {
		this.activity = activity;
		this.address = address;
	}
	
	@Override
	public void run() {
		if (activity.bleService != null) {
			final boolean result = activity.bleService.connect(address);
			NdLog.logInfo("BLE", "Attempting to connect:" + result);
		}
	}
}

/*
 * Starts the activity's read task when run.
 */
package com.quavofen.ndconnect;

class WifiDelayedRunnable implements Runnable {

	final ChooseWifiActivity activity;

	WifiDelayedRunnable(ChooseWifiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.startReadTask();
	}

}

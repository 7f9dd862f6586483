/*
 * Queued retry of the temperature fragment's connection. It keeps a reference to the fragment
 * until it runs or is removed.
 */
package com.quavofen.ndconnect.pixi;

class TemperatureConnectRunnable implements Runnable {
	final TemperatureSettingFragment fragment;

	TemperatureConnectRunnable(TemperatureSettingFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Delegates to connect(); onPause cancels it while it is still queued on the handler.
	 */
	public void run() {
		fragment.connect();
	}
}

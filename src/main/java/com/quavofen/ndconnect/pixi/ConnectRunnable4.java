package com.quavofen.ndconnect.pixi;

class ConnectRunnable4 implements Runnable {
	final TemperatureSettingFragment fragment;

	ConnectRunnable4(TemperatureSettingFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Delegates to connect(); onPause cancels it while it is still queued on the handler.
	 */
	public void run() {
		fragment.connect();
	}
}

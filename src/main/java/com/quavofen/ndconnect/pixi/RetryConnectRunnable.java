/*
 * Runnable that retries connectRemote, reading connectMode when it runs, not when it was created.
 */
package com.quavofen.ndconnect.pixi;

class RetryConnectRunnable implements Runnable {
	
	final PixiRemoteActivity activity;
	
	RetryConnectRunnable(PixiRemoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.connectRemote(activity.connectMode);
	}

}

/*
 * Tracks one pairing attempt. startPairing shows a modal progress dialog and schedules message 32
 * on the activity's handler as a timeout; finishPairing removes that message, marks the session
 * done and closes the dialog. Until then, matchesAddress lets event handlers recognise the device
 * being paired.
 */
package com.quavofen.ndconnect;

import android.app.ProgressDialog;
import android.os.Message;

class PixiPairingSession {

	final ChoosePixiActivity activity;

	boolean done;

	PairingState state;

	String deviceId;
	String deviceAddress;
	ProgressDialog progressDialog;

	/**
	 * 30 * 1000 = 30000 ms before the timeout message is delivered.
	 */
	final long timeoutMillis = 30 * 1000L;

	public PixiPairingSession(ChoosePixiActivity activity, String deviceId, String deviceAddress) {
		this.activity = activity;
		done = false;
		state = PairingState.NONE;
		this.deviceId = deviceId;
		this.deviceAddress = deviceAddress;
	}

	public void startPairing() {
		done = false;
		progressDialog = ProgressDialog.show(
				activity.context,
				"",
				activity.context.getText(R.string.pixi_pair_in_progress));
		// Not cancelable, so the dialog stays up until finishPairing dismisses it.
		progressDialog.setCancelable(false);
		setState(PairingState.PAIRING);

		// pairing times out unless finishPairing() removes this message first
		Message m = activity.uiHandler.obtainMessage(32);
		activity.uiHandler.sendMessageDelayed(m, timeoutMillis);
	}

	public void finishPairing() {
		activity.uiHandler.removeMessages(32);

		done = true;
		if ((progressDialog != null) && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public boolean matchesAddress(String address) {
		// The argument is the receiver of equals, so a null address throws instead of returning
		// false.
		return !done && address.equals(deviceAddress);
	}

	public void setState(PairingState state) {
		this.state = state;
	}
}

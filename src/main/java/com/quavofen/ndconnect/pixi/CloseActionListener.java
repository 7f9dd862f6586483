/*
 * Cancel callback that hangs up the activity's P2P call and then its relay call, then finishes the
 * activity.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.CancelCallback;

class CloseActionListener implements CancelCallback {

	final PixiRemoteActivity activity;
	
	CloseActionListener(PixiRemoteActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCancel() {
		activity.hangupP2p();
		activity.hangupRelay();
		activity.finish();
	}
	
}

/*
 * Forwards a dialog's cancel event to a CancelCallback and drops the DialogInterface argument; a
 * null callback throws NullPointerException on cancel.
 */
package com.quavofen.ndconnect.util;

import android.content.DialogInterface;

class CancelListenerAdapter implements DialogInterface.OnCancelListener {

	private final CancelCallback callback;

	CancelListenerAdapter(CancelCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		callback.onCancel();
	}
	
}

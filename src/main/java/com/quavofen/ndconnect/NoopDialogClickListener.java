/*
 * Dialog button listener whose press does nothing, so a button can exist without sending any
 * result.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class NoopDialogClickListener implements DialogInterface.OnClickListener {

	final GrantUriDialogFragment fragment;

	NoopDialogClickListener(GrantUriDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}

}

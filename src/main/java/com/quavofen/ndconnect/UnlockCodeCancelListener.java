/*
 * Cancel-button handler for the unlock code dialog. It does nothing, because the AlertDialog
 * button dismisses the dialog by itself.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class UnlockCodeCancelListener implements DialogInterface.OnClickListener {

/*attributes------------------------------------------------*/
	final UnlockCodeDialogFragment fragment;

/*operation-------------------------------------------------*/
	UnlockCodeCancelListener(UnlockCodeDialogFragment f) {
		fragment = f;
	}

	public void onClick(DialogInterface dialog, int id) {
		// nothing to do, the dialog closes itself
	}
	
}

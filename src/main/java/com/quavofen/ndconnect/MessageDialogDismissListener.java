/*
 * Click handler for the message dialog's OK button. It does nothing, because an AlertDialog button
 * dismisses its dialog on its own.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class MessageDialogDismissListener implements DialogInterface.OnClickListener {
	
/*attributes------------------------------------------------*/
	final MessageDialogFragment fragment;

/*operation-------------------------------------------------*/
	MessageDialogDismissListener(MessageDialogFragment f) {
		fragment = f;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// nothing to do, the dialog closes itself
	}

}

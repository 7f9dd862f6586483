/*
 * Negative-button handler for the lock code dialog. Its onClick is empty, so the button only
 * dismisses the dialog and the target fragment gets no result.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class LockCodeCancelListener implements DialogInterface.OnClickListener
{
	final LockCodeDialogFragment dialog;
	
	LockCodeCancelListener(LockCodeDialogFragment dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}

}

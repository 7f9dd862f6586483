/*
 * Negative-button handler for the new folder dialog. Its onClick is empty, so the button only
 * dismisses the dialog and no name is sent.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class NewFolderCancelListener implements DialogInterface.OnClickListener
{
	final NewFolderDialogFragment dialog;
	
	NewFolderCancelListener(NewFolderDialogFragment dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}

}

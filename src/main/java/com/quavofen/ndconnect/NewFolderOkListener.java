/*
 * Sends the typed folder name under the "name" extra to the dialog's target fragment, calling its
 * onActivityResult directly with the dialog's request code and RESULT_OK. An empty field is passed
 * on as an empty string.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

class NewFolderOkListener implements DialogInterface.OnClickListener
{
	final NewFolderDialogFragment dialog;
	private final EditText nameInput;

	NewFolderOkListener(NewFolderDialogFragment dialog, EditText nameInput)
	{
		this.dialog = dialog;
		this.nameInput = nameInput;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Intent intent = new Intent();
		intent.putExtra("name", nameInput.getText().toString());
		this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
	}

}

/*
 * Handles the OK button of the lock code dialog by checking that the two entries match and are not
 * empty. Any failure is reported through showSimpleDialog on the target fragment, which is cast to
 * StorageBrowserFragment. On success it packs the positions list and the code into an Intent and
 * calls the target fragment's onActivityResult with the dialog's request code and RESULT_OK.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.quavofen.ndconnect.activity.StorageBrowserFragment;

import java.util.ArrayList;

class LockCodeOkListener implements DialogInterface.OnClickListener
{
	final LockCodeDialogFragment dialog;
	private final EditText codeInput;
	private final EditText confirmInput;
	private final ArrayList positions;

	LockCodeOkListener(
			LockCodeDialogFragment dialog,
			EditText codeInput,
			EditText confirmInput,
			ArrayList positions
	)
	{
		this.dialog = dialog;
		this.codeInput = codeInput;
		this.confirmInput = confirmInput;
		this.positions = positions;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// The mismatch check comes first, so an empty entry paired with "1234" reports a mismatch,
		// not an empty code.
		if (!codeInput.getText().toString().equals(confirmInput.getText().toString()))
		{
			((StorageBrowserFragment) this.dialog.getTargetFragment()).showSimpleDialog(
					"",
					this.dialog.getString(R.string.lock_code_mismatch));
		}
		else if (codeInput.getText().toString().length() == 0)
		{
			((StorageBrowserFragment) this.dialog.getTargetFragment()).showSimpleDialog(
					"",
					this.dialog.getString(R.string.lock_code_empty));
		}
		else
		{
			Intent intent = new Intent();
			intent.putIntegerArrayListExtra("positions", positions);
			intent.putExtra("password", codeInput.getText().toString());
			// onActivityResult is called directly rather than through an activity, so the result
			// arrives synchronously inside this click.
			this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), Activity.RESULT_OK, intent);
		}
	}
}

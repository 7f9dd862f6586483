/*
 * Builds a one-button alert from the "title" and "message" strings in the fragment arguments. If
 * there are no arguments, both stay null and the dialog shows neither a title nor a message.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class MessageDialogFragment extends DialogFragment {
	
/*operation-------------------------------------------------*/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = null, message = null;
		Bundle args = getArguments();
		if (args != null) {
			title = args.getString("title");
			message = args.getString("message");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// Tapping OK closes the dialog through the AlertDialog button's own dismissal.
		builder.setPositiveButton(R.string.ok, new MessageDialogDismissListener(this));
		return builder.create();
	}

}

/*
 * Shows a dialog with one text field for a new folder's name. The OK button goes to
 * NewFolderOkListener, which receives the field and returns the typed name to the target fragment,
 * and cancel goes to NewFolderCancelListener. onCreateView only sets the window's soft input mode
 * so the keyboard is shown.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

public class NewFolderDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_single_input, null);
		// The field itself is handed to the OK listener and read only when OK is pressed, so the
		// name sent is the text at that moment.
		EditText nameInput = (EditText) view.findViewById(R.id.edittext_input);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.new_folder)
				.setMessage(R.string.dialog_new_folder_message)
				.setView(view)
				.setPositiveButton(
						R.string.ok,
						new NewFolderOkListener(NewFolderDialogFragment.this, nameInput))
				.setNegativeButton(
						R.string.cancel,
						new NewFolderCancelListener(NewFolderDialogFragment.this));
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The keyboard opens with the dialog, and the window pans to keep the focused name field
		// visible.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}

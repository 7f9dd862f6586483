/*
 * Builds a dialog that asks for a lock code twice, using the dual-input layout with both fields
 * masked as passwords. The positions list from the fragment arguments is passed unchanged to
 * LockCodeOkListener, which compares the two entries and reports to the target fragment. The
 * cancel button uses LockCodeCancelListener. onCreateView only sets the window's soft input mode
 * so the keyboard shows with the dialog.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;

public class LockCodeDialogFragment extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The caller must supply arguments holding an integer list under "positions"; the list is
		// only passed through to the OK listener.
		ArrayList<Integer> positions = getArguments().getIntegerArrayList("positions");
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_dual_input, null);

		EditText codeInput = (EditText) view.findViewById(R.id.edittext_input_1);
		codeInput.setHint(R.string.input_lock_code);
		// The text class with the password variation masks the typed characters, and both fields
		// get the same type so the two entries are compared as typed.
		codeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final EditText confirmInput = (EditText) view.findViewById(R.id.edittext_input_2);
		confirmInput.setHint(R.string.confirm_lock_code);
		confirmInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.lock)
				.setView(view)
				.setPositiveButton(
						R.string.ok,
						new LockCodeOkListener(
								LockCodeDialogFragment.this,
								codeInput,
								confirmInput,
								positions))
				.setNegativeButton(
						R.string.cancel,
						new LockCodeCancelListener(LockCodeDialogFragment.this));

		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// SOFT_INPUT_STATE_VISIBLE opens the keyboard when the dialog appears, and ADJUST_PAN pans
		// the window so the focused code field stays visible.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

}

/*
 * Password prompt built on a single-input layout. The "positions" and "open" arguments are passed
 * to the confirm listener, which hands them back with the typed code. Cancel only closes the
 * dialog.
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

public class UnlockCodeDialogFragment extends DialogFragment {

/*operation-------------------------------------------------*/
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The fragment must be created with arguments holding "positions" and "open"; without any
		// arguments, these reads fail.
		final ArrayList<Integer> positions = getArguments().getIntegerArrayList("positions");
		final boolean open = getArguments().getBoolean("open");
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_single_input, null);
		EditText input = (EditText) view.findViewById(R.id.edittext_input);
		input.setHint(R.string.input_unlock_code);
		// Combining the password variation with the text class makes the field mask what is typed.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.unlock)
				.setView(view)
				.setPositiveButton(R.string.ok, new UnlockCodeConfirmListener(this, input, positions, open))
				.setNegativeButton(R.string.cancel, new UnlockCodeCancelListener(this));
		return builder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// show the keyboard and pan the window to keep the input visible
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
				  | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // getDialog() is already set at this point, because DialogFragment builds the dialog
        // before it asks for a view. Super returns no content view, so the AlertDialog's own
        // layout is used.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

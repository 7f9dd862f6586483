/*
 * Shows a rename dialog with one text field prefilled from the "source" argument and hands the
 * outcome to RenameConfirmListener or RenameCancelListener. onCreateDialog builds the AlertDialog
 * around an inflated single-input layout. onCreateView asks the window to show the soft keyboard
 * and to pan rather than resize.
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

public class RenameDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = this.getArguments();
        // Needs arguments to be set, because getArguments returns null otherwise and this line
        // then throws.
        final String sourceName = args.getString("source");

        // Inflate the dialog layout
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_single_input, null);
        final EditText nameInput = (EditText) dialogLayout.findViewById(R.id.edittext_input);
        nameInput.setText(sourceName);
        // Placing the cursor after the last character lets the user edit from the end of the name;
        // for "photo.jpg", pos is 9.
        int pos = nameInput.getText().length();
        nameInput.setSelection(pos);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.rename)
                .setMessage(R.string.dialog_rename_message)
                .setView(dialogLayout)
                .setPositiveButton(R.string.ok, new RenameConfirmListener(this, sourceName, nameInput))
                .setNegativeButton(R.string.cancel, new RenameCancelListener(this));
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is already set here because DialogFragment creates the dialog through
        // onCreateDialog before onCreateView runs.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

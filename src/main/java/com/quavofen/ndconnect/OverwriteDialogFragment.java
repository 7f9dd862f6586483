/*
 * Builds a dialog asking whether to overwrite an existing file, named from the "name" argument,
 * with an apply-to-all checkbox; the two button listeners read the checkbox and report the choice
 * to the target fragment.
 */
package com.quavofen.ndconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class OverwriteDialogFragment extends DialogFragment {
    CheckBox applyAllCheckBox;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String itemName = getArguments().getString("name");
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_copy_overwrite, null);
        this.applyAllCheckBox = (CheckBox) view.findViewById(R.id.checkbox_apply_all);
        // Back presses and outside taps do not close the dialog, so it ends only through one of
        // the two buttons.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.overwrite).setMessage(getString(R.string.file_exist_msg) + "\n" + '\"' + itemName + '\"').setView(view).setPositiveButton(R.string.overwrite, new OverwriteConfirmListener(this)).setNegativeButton(R.string.skip, new OverwriteSkipListener(this));
        return builder.create();
    }
}

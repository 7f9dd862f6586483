/*
 * Positive-button handler for the rename dialog. It calls the target fragment's onActivityResult
 * directly with the target request code and RESULT_OK, passing the old name as "source" and the
 * typed text as "dest", even when that text is empty or unchanged.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

class RenameConfirmListener implements DialogInterface.OnClickListener {
    final RenameDialogFragment fragment;
    private final String sourceName;
    private final EditText nameInput;

    RenameConfirmListener(RenameDialogFragment fragment, String sourceName, EditText nameInput) {
        this.fragment = fragment;
        this.sourceName = sourceName;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent result = new Intent();
        result.putExtra("source", sourceName);
        result.putExtra("dest", nameInput.getText().toString());
        fragment.getTargetFragment().onActivityResult(fragment.getTargetRequestCode(), Activity.RESULT_OK, result);
    }
}

/*
 * Reports the overwrite choice from the overwrite dialog to its target fragment as an activity
 * result with no data, using the dialog's target request code; the dialog must have a target
 * fragment set.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class OverwriteConfirmListener implements DialogInterface.OnClickListener {
    final OverwriteDialogFragment dialog;

    OverwriteConfirmListener(OverwriteDialogFragment oDF) {
        this.dialog = oDF;
    }

    // Result code 2: overwrite all, 1: overwrite this item only
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (this.dialog.applyAllCheckBox.isChecked()) {
            this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), 2, null);
        } else {
            this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), 1, null);
        }
    }
}

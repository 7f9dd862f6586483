/*
 * Reports the skip choice from the overwrite dialog to its target fragment as an activity result
 * with no data, using the dialog's target request code; the dialog must have a target fragment
 * set.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class OverwriteSkipListener implements DialogInterface.OnClickListener {
    final OverwriteDialogFragment dialog;

    OverwriteSkipListener(OverwriteDialogFragment oDF) {
        this.dialog = oDF;
    }

    // Result code 4: skip all, 3: skip this item only
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        if (this.dialog.applyAllCheckBox.isChecked()) {
            this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), 4, null);
        } else {
            this.dialog.getTargetFragment().onActivityResult(this.dialog.getTargetRequestCode(), 3, null);
        }
    }
}

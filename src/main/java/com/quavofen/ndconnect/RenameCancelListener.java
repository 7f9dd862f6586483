/*
 * Negative-button handler for the rename dialog. It does nothing, so the dialog closes and no
 * result reaches the target fragment.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class RenameCancelListener implements DialogInterface.OnClickListener {
    final RenameDialogFragment fragment;

    RenameCancelListener(RenameDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // cancelling leaves the name unchanged
    }
}

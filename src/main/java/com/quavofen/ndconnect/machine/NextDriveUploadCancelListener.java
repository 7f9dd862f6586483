/*
 * Cancel button handler for the upload dialog: it sets the callback's upload-cancelled flag, then
 * cancels the NextDriveUploadTask, whose onCancelled frees its locks.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class NextDriveUploadCancelListener implements DialogInterface.OnClickListener {
    final NextDriveUploadTask task;

    NextDriveUploadCancelListener(NextDriveUploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.copyMachine.callback.setUploadCancelled(true);
        task.cancel(true);
    }
}

/*
 * Cancel button handler for the download dialog: it sets the callback's download-cancelled flag,
 * then cancels the NextDriveDownloadTask, whose onCancelled frees its locks.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class NextDriveDownloadCancelListener implements DialogInterface.OnClickListener {
    final NextDriveDownloadTask task;

    NextDriveDownloadCancelListener(NextDriveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.copyMachine.callback.setDownloadCancelled(true);
        task.cancel(true);
    }
}

/*
 * Cancel button handler for the local copy progress dialog: it raises the FileUtil cancellation
 * flag, then cancels the LocalCopyTask so that onCancelled closes the dialog.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

import com.quavofen.ndconnect.util.FileUtil;

class LocalCopyCancelListener implements DialogInterface.OnClickListener {
    final LocalCopyTask task;

    LocalCopyCancelListener(LocalCopyTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FileUtil.setCancelled(true);
        task.cancel(true);
    }
}

/*
 * Dialog button that marks downloads cancelled in the owner's config, then cancels the
 * ZipUploadTask with interruption.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class RetryCancelListener implements DialogInterface.OnClickListener {
    final ZipUploadTask task;

    RetryCancelListener(ZipUploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        task.owner.config.setDownloadCancelled(true);
        task.cancel(true);
    }
}

/*
 * Dialog button that marks uploads cancelled in the owner's config, then cancels the ZipUploadTask
 * with interruption.
 */
package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

class SkipCancelListener implements DialogInterface.OnClickListener {
    final ZipUploadTask task;

    SkipCancelListener(ZipUploadTask task) {
        this.task = task;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        task.owner.config.setUploadCancelled(true);
        task.cancel(true);
    }
}

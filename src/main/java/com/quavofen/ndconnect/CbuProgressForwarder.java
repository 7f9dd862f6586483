/*
 * Progress sink handed to the upload. onProgress ignores each reported size, so the notification
 * keeps its indeterminate bar.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.command.DownloadProgressCallback;

class CbuProgressForwarder implements DownloadProgressCallback {

    final CbuBackupTask task;

    CbuProgressForwarder(CbuBackupTask cbuBackupTask) {
        this.task = cbuBackupTask;
    }

    @Override
    public void onProgress(long size) {
    }
}

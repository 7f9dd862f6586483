/*
 * Turns the byte counts reported while one local file uploads into an overall percentage on the
 * NextDriveUploadTask progress dialog.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class NextDriveUploadProgressListener implements DownloadProgressCallback {
    final NextDriveUploadTask task;

    NextDriveUploadProgressListener(NextDriveUploadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long progress) {
        // Adds the bytes of finished files: 100 into the current file plus 400 uploaded over a
        // total of 1000 gives 50.
        progress += this.task.copiedBytes;

        int percentage = (int)(((double) progress / this.task.totalBytes) * 100);
        // The bar only moves forward: a report that doesn't raise the stored percentage changes
        // nothing.
        if (percentage > this.task.progressPercent) {
            this.task.progressPercent = percentage;
            this.task.progressDialog.setProgress(this.task.progressPercent);
            NdLog.logDebug("!!!!!!",this.task.progressPercent+"");
        }
    }
}

/*
 * Turns the byte counts reported while one remote file downloads into an overall percentage on the
 * NextDriveDownloadTask progress dialog.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class NextDriveDownloadProgressListener implements DownloadProgressCallback {
    final NextDriveDownloadTask task;

    NextDriveDownloadProgressListener(NextDriveDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long progress) {
        // Adds the bytes of finished files: 800 into the current file plus 200 copied over a total
        // of 2000 gives 50.
        long gross = progress + this.task.copiedBytes;
        int percentage = (int)(((double) gross / this.task.totalBytes) * 100);

        // The bar only moves forward: a report that doesn't raise the stored percentage changes
        // nothing.
        if (percentage > this.task.progressPercent) {
            this.task.progressPercent = percentage;
            this.task.progressDialog.setProgress(this.task.progressPercent);
            NdLog.logDebug("!!!!!!", this.task.progressPercent + ": "+gross+" / "+this.task.totalBytes);
        }
    }
}

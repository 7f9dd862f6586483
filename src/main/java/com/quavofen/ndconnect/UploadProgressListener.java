/*
 * Turns upload progress of the current file into an overall percentage for the upload task and
 * pushes it to the service's progress notification.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class UploadProgressListener implements DownloadProgressCallback {
    final UploadTask task;

    UploadProgressListener(UploadTask uT) {
        this.task = uT;
    }

    @Override
    public void onProgress(long bytesUploaded) {
        // Bytes sent in the current file are added to the bytes of files already finished; e.g.
        // 2,000,000 done plus 500,000 of 5,000,000 total gives 50.
        int newProgress = (int) (((double) (this.task.uploadedBytes + bytesUploaded)) / ((double) this.task.totalBytes) * 100.0d);
        // Only a higher percentage updates, so the notification moves forward and is rebuilt at
        // most once per point.
        if (newProgress > this.task.progressPercent) {
            this.task.progressPercent = newProgress;
            this.task.service.notificationBuilder.setContentInfo(new StringBuilder(String.valueOf(this.task.progressPercent)).append("%").toString()).setProgress(100, this.task.progressPercent, false);
            this.task.service.notificationManager.notify(2, this.task.service.notificationBuilder.build());
            this.task.service.running = true;
            NdLog.logDebug("!!!!!!", "" + this.task.progressPercent);
        }
    }
}

/*
 * Converts a downloaded byte count into a whole percent of the task's totalBytes and pushes it to
 * the task's progress dialog only when the percent rises.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class SaveProgressListener implements DownloadProgressCallback {

    final SaveRecordingTask task;


    SaveProgressListener(final SaveRecordingTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(final long progress) {
        // Example: 3,000,000 of 12,000,000 bytes gives 25; the double division keeps the fraction
        // from truncating to 0.
        int newProgress = (int) (100 * ((double) progress / task.totalBytes));
        if (newProgress > task.lastPercent) {
            task.lastPercent = newProgress;
            task.progressDialog.setProgress(task.lastPercent);
            NdLog.logDebug("!!!!!!", task.lastPercent + "");
        }
    }
}

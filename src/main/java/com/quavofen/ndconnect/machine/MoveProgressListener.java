/*
 * Turns byte progress within the current file into an overall percentage for MoveTask's dialog.
 * Example: bytesDone 100, progress 50 and totalSize 200 give 75; the dialog is updated only when
 * the percentage rises.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressListener;

class MoveProgressListener implements ProgressListener {
    final MoveTask task;

    MoveProgressListener(MoveTask task) {
        this.task = task;
    }

    @Override
    public void onProgress(long progress) {
        int percent = (int) (((double) (task.bytesDone + progress) / (double) task.totalSize) * 100);
        if (percent > task.lastPercent) {
            task.lastPercent = percent;
            task.progressDialog.setProgress(task.lastPercent);

            NdLog.logDebug("!!!!!!", "" + task.lastPercent);
        }
    }
}

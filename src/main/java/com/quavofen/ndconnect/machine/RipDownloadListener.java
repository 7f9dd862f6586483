/*
 * Turns byte counts reported during a track download into a percentage of task.totalBytes. It
 * pushes that percentage to the task's progress dialog only when it has grown.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Callback to update download progress.
 * 
 */
class RipDownloadListener implements DownloadProgressCallback {
  final RipTask task;
  
  RipDownloadListener(RipTask task) {
    this.task = task;
  }
  
  @Override
  public void onProgress(long progress) {
    // bytesDone plus progress is divided by totalBytes as a double: 500000 of 2000000 bytes gives
    // 0.25, and times 100 that is 25.
    final int percent = (int)((double) (task.bytesDone + progress) / task.totalBytes * 100);
    if(percent > task.progressPercent) {
      task.progressPercent = percent;
      task.progressDialog.setProgress(task.progressPercent);
      NdLog.logDebug("!!!!!!", task.progressPercent + "");
    }
  }

}

/*
 * Turns byte counts reported while uploading a converted track into a percentage of
 * task.totalBytes. It sets that percentage on the task's dialog only when the value has risen.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.command.DownloadProgressCallback;
import com.quavofen.ndconnect.util.NdLog;

class RipUploadListener implements DownloadProgressCallback {
  final RipTask task;
  
  RipUploadListener(RipTask task) {
    this.task = task;
  }
  
  @Override
  public void onProgress(long progress) {
    // 1500000 bytes of a 3000000-byte file gives 0.5, and times 100 that is 50; the cast drops any
    // fraction, so 49.9 shows as 49.
    final int percent = (int)((double) (task.bytesDone + progress) / task.totalBytes * 100);
    if(percent > task.progressPercent) {
      task.progressPercent = percent;
      task.progressDialog.setProgress(task.progressPercent);
      NdLog.logDebug("!!!!!!", task.progressPercent + "");
    }
  }

}

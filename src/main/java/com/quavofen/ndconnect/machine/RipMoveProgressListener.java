package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.util.ProgressListener;
import com.quavofen.ndconnect.util.NdLog;

class RipMoveProgressListener implements ProgressListener {
  final RipTask task;
  
  RipMoveProgressListener(RipTask task) {
    this.task = task;
  }
  
  /**
   * Percent is (bytesDone + progress) / totalBytes * 100; e.g. 1024 of 4096 bytes gives 25. It
   * updates only when rising.
   */
  @Override
  public void onProgress(long progress) {
    final int percent = (int)((double) (task.bytesDone + progress) / task.totalBytes * 100);
    if(percent > task.progressPercent) {
      task.progressPercent = percent;
      task.progressDialog.setProgress(task.progressPercent);
      NdLog.logDebug("!!!!!!", task.progressPercent + "");
    }
  }

}

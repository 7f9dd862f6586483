/*
 * Reports the progress of copying an extracted file to its destination as a percentage of
 * task.totalBytes. It updates the UnlockTask dialog only when that percentage rises.
 */
package com.quavofen.ndconnect.machine;

import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressListener;

class UnzipProgressListener implements ProgressListener {
  final UnlockTask task;
  
  UnzipProgressListener(UnlockTask task) {
    this.task = task;
  }
  
  @Override
  public void onProgress(long progress) {
    final int percent = (int)((double) (task.bytesDone + progress) / task.totalBytes * 100);
    // Equal or lower values are ignored, so repeated counts don't redraw the dialog and the bar
    // never moves back.
    if(percent > task.progressPercent) {
      task.progressPercent = percent;
      task.progressDialog.setProgress(task.progressPercent);
      NdLog.logDebug("!!!!!!", task.progressPercent + "");
    }
  }

}

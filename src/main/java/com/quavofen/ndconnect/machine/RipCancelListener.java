package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

/**
 * Cancels download when user press cancel button in progress dialog.
 * 
 */
class RipCancelListener implements
    DialogInterface.OnClickListener {
  final RipTask task;
  
  RipCancelListener(RipTask task) {
    this.task = task;
  }

  /**
   * Raises the shared download cancel flag and cancels the task; onProgressUpdate clears the flag
   * for the next track.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    task.machine.transferCallback.setDownloadCancelled(true);
    this.task.cancel(true);
  }
}

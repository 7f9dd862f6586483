package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

/**
 * Cancels upload when user presses cancel button in progress
 * dialog.
 * 
 */
class MoveCancelListener implements
    DialogInterface.OnClickListener {
  final RipTask task;
  
  MoveCancelListener(RipTask task) {
    this.task = task;
  }

  /**
   * Raises the shared upload cancel flag and cancels the task; the flag is cleared when the next
   * move dialog opens.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    task.machine.transferCallback.setUploadCancelled(true);
    this.task.cancel(true);
  }
}

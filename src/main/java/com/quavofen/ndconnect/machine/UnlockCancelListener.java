package com.quavofen.ndconnect.machine;

import android.content.DialogInterface;

import com.quavofen.ndconnect.util.FileUtil;

/**
 * Cancels the move after unzipping when user presses cancel button in progress dialog.
 */
class UnlockCancelListener implements
    DialogInterface.OnClickListener {
  
  final UnlockTask task;
  
  UnlockCancelListener(UnlockTask task) {
    this.task = task;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // FileUtil's cancel flag is set through a static call. It is cleared again when the next move
    // dialog opens.
    FileUtil.setCancelled(true);
    this.task.cancel(true);
  }
}

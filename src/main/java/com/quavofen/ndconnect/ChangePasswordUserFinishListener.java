/*
 * Confirm callback for the success dialog shown when a non-admin password applies without a
 * restart; it sets result code 94 and finishes the task's activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class ChangePasswordUserFinishListener implements ConfirmListener {
   final ChangePasswordTask task;

   ChangePasswordUserFinishListener(ChangePasswordTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.setResult(94);
      task.activity.finish();
   }
}

/*
 * Confirm callback for the restart dialog after a non-admin password change; it sets result code
 * 94 on the task's activity and then finishes it.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class ChangePasswordRestartListener implements ConfirmListener {
   final ChangePasswordTask task;

   ChangePasswordRestartListener(ChangePasswordTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.setResult(94);
      task.activity.finish();
   }
}

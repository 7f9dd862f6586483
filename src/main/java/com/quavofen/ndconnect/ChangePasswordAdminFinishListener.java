/*
 * Confirm callback that ChangePasswordTask uses after an admin password change succeeds; it
 * finishes that task's activity and sets no result code.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class ChangePasswordAdminFinishListener implements ConfirmListener {
   final ChangePasswordTask task;

   ChangePasswordAdminFinishListener(ChangePasswordTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.finish();
   }
}

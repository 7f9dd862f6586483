/*
 * Confirm callback for SetPasswordTask's success dialog; it finishes the task's activity and sets
 * no result code.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class SetPasswordFinishListener implements ConfirmListener {
   final SetPasswordTask task;

   SetPasswordFinishListener(SetPasswordTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.finish();
   }
}

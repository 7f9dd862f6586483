/*
 * Confirm callback for the upload success dialog; it finishes the UploadIntervalTask's activity
 * and sets no result code.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class UploadSuccessListener implements ConfirmListener {
   final UploadIntervalTask task;

   UploadSuccessListener(UploadIntervalTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.finish();
   }
}

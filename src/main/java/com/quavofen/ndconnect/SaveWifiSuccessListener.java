/*
 * Confirm callback for the restart dialog after a hidden-SSID save; it sets result code 93 and
 * then finishes the task's activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class SaveWifiSuccessListener implements ConfirmListener {
   final SaveWifiTask task;

   SaveWifiSuccessListener(SaveWifiTask task) {
      this.task = task;
   }

   @Override
   public void onConfirm() {
      task.activity.setResult(93);
      task.activity.finish();
   }
}

/*
 * Confirm handler for the permission-denied dialog raised by ConnectionCheckTask; accepting it
 * finishes the ChooseWifiActivity that the task holds.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class ConnectionCheckCallback
  implements ConfirmListener
{
  final ConnectionCheckTask task;
  
  ConnectionCheckCallback(ConnectionCheckTask paramConnectionCheckTask)
  {
    this.task = paramConnectionCheckTask;
  }
  
  @Override
  public void onConfirm()
  {
    this.task.activity.finish();
  }
}

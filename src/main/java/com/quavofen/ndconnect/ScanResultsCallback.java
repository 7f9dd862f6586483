/*
 * Confirm handler for the permission-denied dialog shown by ScanResultsTask; accepting it finishes
 * the task's ChooseWifiActivity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class ScanResultsCallback
  implements ConfirmListener
{
  final ScanResultsTask task;
  
  ScanResultsCallback(ScanResultsTask paramScanResultsTask)
  {
    this.task = paramScanResultsTask;
  }
  
  @Override
  public void onConfirm()
  {
    this.task.activity.finish();
  }
}

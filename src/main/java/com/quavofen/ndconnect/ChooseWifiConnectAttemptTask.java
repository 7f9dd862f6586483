/*
 * Runnable that asks the activity's bleService to connect to one fixed address. bleService is read
 * when the task runs, not when it is built, so a service bound in between is still used.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.NdLog;

class ChooseWifiConnectAttemptTask
  implements Runnable
{
  final ChooseWifiActivity activity;
  private final String address;
  
  ChooseWifiConnectAttemptTask(ChooseWifiActivity paramChooseWifiActivity, String paramString)
  {
    this.activity = paramChooseWifiActivity;
    this.address = paramString;
  }
  
  @Override
  public void run()
  {
    // Does nothing while bleService is null. The log shows the result of the connect call.
    if (this.activity.bleService != null) {
      NdLog.logInfo("BLE", "Attempting to connect:" + this.activity.bleService.connect(this.address));
    }
  }
}

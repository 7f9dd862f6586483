/*
 * Confirm handler that finishes the ChooseWifiActivity it was built with once the user accepts the
 * dialog it is attached to.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class FinishCallbackA
  implements ConfirmListener
{
  final ChooseWifiActivity activity;
  
  FinishCallbackA(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  public void onConfirm()
  {
    this.activity.finish();
  }
}

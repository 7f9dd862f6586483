/*
 * Click handler holding one DeviceListActivity. Any click on its view finishes that activity, and
 * the clicked view itself is never read.
 */
package com.quavofen.ndconnect;

import android.view.View;

/**
 * The only effect of this click is closing DeviceListActivity.
 */
class DeviceListCloseClickListener
  implements View.OnClickListener
{
  final DeviceListActivity activity;
  
  DeviceListCloseClickListener(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.finish();
  }
}

package com.quavofen.ndconnect;

import android.view.View;

/**
 * This click asks DeviceListActivity to add a new device.
 */
class RefreshClickListener
  implements View.OnClickListener
{
  final DeviceListActivity activity;
  
  RefreshClickListener(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.openNewDeviceType();
  }
}

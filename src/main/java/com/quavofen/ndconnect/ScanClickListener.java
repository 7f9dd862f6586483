package com.quavofen.ndconnect;

import android.view.View;

/**
 * This click starts a device scan in DeviceListActivity.
 */
class ScanClickListener
  implements View.OnClickListener
{
  final DeviceListActivity activity;
  
  ScanClickListener(DeviceListActivity paramDeviceListActivity)
  {
    this.activity = paramDeviceListActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.scan();
  }
}

package com.quavofen.ndconnect;

import android.view.View;

/**
 * This click opens the search for new accessories from DeviceListActivity.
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
    this.activity.openChoosePixi();
  }
}

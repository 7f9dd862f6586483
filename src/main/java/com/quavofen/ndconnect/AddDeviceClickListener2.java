package com.quavofen.ndconnect;

import android.view.View;

/**
 * This click opens the launcher from AddDeviceActivity.
 */
class AddDeviceClickListener2
  implements View.OnClickListener
{
  final AddDeviceActivity activity;
  
  AddDeviceClickListener2(AddDeviceActivity paramAddDeviceActivity)
  {
    this.activity = paramAddDeviceActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.openLauncher();
  }
}

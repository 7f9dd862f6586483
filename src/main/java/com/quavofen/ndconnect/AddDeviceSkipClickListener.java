/*
 * Holds one AddDeviceActivity and forwards each click to it. The clicked view is never read, so
 * the same listener could serve any view.
 */
package com.quavofen.ndconnect;

import android.view.View;

/**
 * This click opens the launcher from AddDeviceActivity.
 */
class AddDeviceSkipClickListener
  implements View.OnClickListener
{
  final AddDeviceActivity activity;
  
  AddDeviceSkipClickListener(AddDeviceActivity paramAddDeviceActivity)
  {
    this.activity = paramAddDeviceActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.openLauncher();
  }
}

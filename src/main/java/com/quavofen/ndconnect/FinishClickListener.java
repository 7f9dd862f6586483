/*
 * Click handler that closes the ChooseWifiActivity it holds whenever the attached view is clicked,
 * with no further checks.
 */
package com.quavofen.ndconnect;

import android.view.View;

class FinishClickListener
  implements View.OnClickListener
{
  final ChooseWifiActivity activity;
  
  FinishClickListener(ChooseWifiActivity paramChooseWifiActivity)
  {
    this.activity = paramChooseWifiActivity;
  }
  
  @Override
  public void onClick(View paramView)
  {
    this.activity.finish();
  }
}

/*
 * Click handler that finishes the SettingsTHUIActivity passed to its constructor, whichever view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class ActivityFinishClickListener implements View.OnClickListener {
   final SettingsTHUIActivity activity;

   ActivityFinishClickListener(SettingsTHUIActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      activity.finish();
   }
}

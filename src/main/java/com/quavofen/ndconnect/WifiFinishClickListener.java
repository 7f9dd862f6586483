/*
 * Click handler that finishes the SettingsWiFiActivity passed to its constructor, whichever view
 * was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class WifiFinishClickListener implements View.OnClickListener {
   final SettingsWiFiActivity activity;

   WifiFinishClickListener(SettingsWiFiActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
      activity.finish();
   }
}

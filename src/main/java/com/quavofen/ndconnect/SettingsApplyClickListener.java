package com.quavofen.ndconnect;

import android.view.View;

/**
 * Forwards the apply click to updateInterval on the interval settings screen.
 */
class SettingsApplyClickListener implements View.OnClickListener {
   final SettingsTHUIActivity activity;

   SettingsApplyClickListener(SettingsTHUIActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View v) {
	   activity.updateInterval();
   }
}

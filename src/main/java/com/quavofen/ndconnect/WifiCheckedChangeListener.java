/*
 * Maps a switch's checked state to "1" or "0" and passes it to the activity's saveHideSsid; these
 * are the same strings FetchWifiStateTask reads back into hideSsidSwitch.
 */
package com.quavofen.ndconnect;

import android.widget.CompoundButton;

class WifiCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
   final SettingsWiFiActivity activity;

   WifiCheckedChangeListener(SettingsWiFiActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      if(isChecked) {
    	  activity.saveHideSsid("1");
      } else {
    	  activity.saveHideSsid("0");
      }
   }
}

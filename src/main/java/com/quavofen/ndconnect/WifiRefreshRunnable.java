/*
 * Runnable that calls loadWifiState on the SettingsWiFiActivity it holds.
 */
package com.quavofen.ndconnect;

class WifiRefreshRunnable implements Runnable {
   final SettingsWiFiActivity activity;

   WifiRefreshRunnable(SettingsWiFiActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      activity.loadWifiState();
   }
}

/*
 * Runnable that calls the activity's onConnectionReady and then onConnectionLost, in that fixed
 * order, on each run.
 */
package com.quavofen.ndconnect;

class DnsRefreshRunnable implements Runnable {
    final SettingsDevDNSActivity activity;

    DnsRefreshRunnable(SettingsDevDNSActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.onConnectionReady();
        activity.onConnectionLost();
    }
}

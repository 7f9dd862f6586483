/*
 * Click handler that closes the owning SettingsDevDNSActivity by calling finish on each click.
 */
package com.quavofen.ndconnect;

import android.view.View;

class DnsFinishClickListener implements View.OnClickListener {
    final SettingsDevDNSActivity activity;

    DnsFinishClickListener(SettingsDevDNSActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.finish();
    }
}

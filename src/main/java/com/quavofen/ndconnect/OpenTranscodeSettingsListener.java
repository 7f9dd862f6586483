/*
 * Click handler that opens SettingsTHUIActivity with the activity's storage object, device address
 * and port as the "storage", "ip" and "port" extras. The values are read at click time, so later
 * changes to those fields are included.
 */
package com.quavofen.ndconnect;

import android.content.Intent;
import android.view.View;

class OpenTranscodeSettingsListener implements View.OnClickListener {
    final SettingsDevActivity activity;

    OpenTranscodeSettingsListener(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity, SettingsTHUIActivity.class);
        intent.putExtra("storage", activity.storage);
        intent.putExtra("ip", activity.deviceIp);
        intent.putExtra("port", activity.devicePort);
        activity.startActivity(intent);
    }
}

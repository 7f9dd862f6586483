/*
 * Click handler that opens SettingsDevDNSActivity, passing the current storage object as the
 * "storage" extra; that object must be Parcelable or Serializable for putExtra to accept it.
 */
package com.quavofen.ndconnect;

import android.content.Intent;
import android.view.View;

class OpenDnsSettingsListener implements View.OnClickListener {
    final SettingsDevActivity activity;

    OpenDnsSettingsListener(SettingsDevActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        Intent intent = new Intent(activity, SettingsDevDNSActivity.class);
        intent.putExtra("storage", activity.storage);
        activity.startActivity(intent);
    }
}

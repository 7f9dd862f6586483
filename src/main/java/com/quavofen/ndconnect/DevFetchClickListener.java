/*
 * Click handler that starts a fresh FetchTextTask on every click, since an AsyncTask instance can
 * be executed only once.
 */
package com.quavofen.ndconnect;

import android.view.View;

class DevFetchClickListener implements View.OnClickListener {
    final SettingsDevActivity activity;

    DevFetchClickListener(SettingsDevActivity settingsdevactivity) {
        activity = settingsdevactivity;
    }

    public void onClick(View view) {
        (new FetchTextTask(activity, activity.context)).execute(new Void[0]);
    }
}

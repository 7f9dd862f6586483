/*
 * Asks the settings activity's main fragment to refresh its status whenever the fragment back
 * stack becomes empty, which means the user has returned to the root screen.
 */
package com.quavofen.ndconnect.pixi;

import android.app.FragmentManager;

class SettingsBackStackListener implements FragmentManager.OnBackStackChangedListener {
    final SettingsPixiActivity activity;

    SettingsBackStackListener(SettingsPixiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        // The null check skips the refresh when the main fragment has not been set.
        if (this.activity.fragmentManager.getBackStackEntryCount() == 0 && this.activity.mainFragment != null) {
            this.activity.mainFragment.refreshStatus();
        }
    }
}

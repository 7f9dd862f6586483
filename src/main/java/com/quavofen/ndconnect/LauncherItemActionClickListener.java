/*
 * Click listener that opens the camera screen for the device at the launcher's currentIndex,
 * looking up that device's uuid in the shared associated list.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherItemActionClickListener implements View.OnClickListener {
	final LauncherActivity activity;

    LauncherItemActionClickListener(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
	  activity.openPixiCamera(DeviceManager.associatedList.get(activity.currentIndex).device.uuid);
	}

}

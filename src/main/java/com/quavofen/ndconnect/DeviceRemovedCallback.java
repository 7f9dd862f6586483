/*
 * Confirm action for the accessories-removed alert: it deletes the device at currentIndex from the
 * registry, refreshes the pager adapter, and pulls currentIndex back when it now points past the
 * end of the shared list.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class DeviceRemovedCallback implements ConfirmListener {
	/**
	 * Despite its name, this holds the message handler; the launcher is reached through the
	 * handler's activity field.
	 */
	final LauncherMessageHandler activity;
	DeviceRemovedCallback(final LauncherMessageHandler handler) {
        super();

        this.activity = handler;
    }

	@Override
	public void onConfirm() {
		String currentDeviceId = DeviceManager.associatedList.get(activity.activity.currentIndex).device.uuid;
      activity.activity.deviceRegistry.removeDevice(currentDeviceId);
      activity.activity.pagerAdapter.notifyDataSetChanged();
      // Keeps currentIndex on the last page of the shrunken list, then moves the pager to it.
      if (activity.activity.currentIndex >= DeviceManager.associatedList.size()) {
    	  activity.activity.currentIndex = DeviceManager.associatedList.size() - 1;
    	  activity.activity.viewPager.setCurrentItem(activity.activity.currentIndex);
      }
	}

}

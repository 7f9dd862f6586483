/*
 * Answers the remove-device confirmation. A positive answer removes the device at the stored row
 * index from the DeviceManager and refreshes the list; a negative answer does nothing.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DeviceRemoveListener implements DualChoiceListener {
	final public SwipeMenuItemClickListener owner;

    private final int index;

    DeviceRemoveListener(SwipeMenuItemClickListener owner, int index) {
		this.owner = owner;
        this.index = index;
    }

	@Override
	public void onPositive() {
		String address = owner.activity.items.get(index).address;
		owner.activity.deviceManager.removeDevice(address);
		owner.activity.refreshAdapter();
	}

	@Override
	public void onNegative() {
	}
}

/*
 * Answer handler for the backup warning: Yes starts photo backup for the device at currentIndex as
 * read when Yes is tapped, and No does nothing.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class PbuWarningConfirmListener implements DualChoiceListener {
	final PbuWarningClickListener adapter;

	PbuWarningConfirmListener(final PbuWarningClickListener clickListener) {
		super(
		);
		this.adapter = clickListener;
	}

	@Override
	public void onPositive() {
		adapter.activity.startPhotoBackup(DeviceManager.associatedList.get(adapter.activity.currentIndex).device.uuid);
	}

	@Override
	public void onNegative() {
	}
}

/*
 * Turns a long press on a device row into opening that row's swipe menu. It returns true so the
 * long press counts as consumed.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.AdapterView;

class DeviceLongClickListener implements AdapterView.OnItemLongClickListener {
	final public DeviceListActivity activity;

	DeviceLongClickListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		activity.swipeListView.openMenu(position);
		return true;
	}
}

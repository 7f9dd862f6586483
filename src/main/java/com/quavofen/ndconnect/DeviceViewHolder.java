/*
 * Holds one list row's view for ChooseDeviceAdapter, looks up the row's name TextView on the first
 * request and returns the cached view afterwards.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class DeviceViewHolder {

	private View itemView;
	private TextView nameView;

	final ChooseDeviceAdapter adapter;

	DeviceViewHolder(ChooseDeviceAdapter adapter, View v) {
		this.adapter = adapter;
		this.itemView = v;
	}

	final TextView getNameView() {
		if (this.nameView == null) {
			this.nameView = (TextView) this.itemView.findViewById(R.id.item_name);
		}

		return this.nameView;
	}

}

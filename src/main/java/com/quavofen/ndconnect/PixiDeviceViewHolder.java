/*
 * Holds one row's name and description views and looks up each one only on first use.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class PixiDeviceViewHolder {

	final PixiDeviceAdapter adapter;

	private View itemView;
	private TextView nameView;
	private TextView descriptionView;

	PixiDeviceViewHolder(PixiDeviceAdapter adapter, View itemView) {
		this.adapter = adapter;
		this.itemView = itemView;
	}

	final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) itemView.findViewById(R.id.item_name);
		}
		return nameView;
	}

	final TextView getDescriptionView() {
		if (descriptionView == null) {
			descriptionView = (TextView) itemView.findViewById(R.id.item_description);
		}
		// Visibility is set again on every call, so a recycled row follows the adapter's current
		// developer-mode flag.
		if(adapter.developerMode){
			// set description properties
			descriptionView.setVisibility(View.VISIBLE);
		}else{
			// set description properties
			descriptionView.setVisibility(View.GONE);
		}
		return descriptionView;
	}
}

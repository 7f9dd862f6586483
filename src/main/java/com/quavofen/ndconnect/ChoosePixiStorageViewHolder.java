/*
 * Holds one inflated row of ChoosePixiStorageAdapter and its name TextView. The adapter stores the
 * holder in the row's tag, so the holder lives as long as the view.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class ChoosePixiStorageViewHolder {

	final ChoosePixiStorageAdapter adapter;

	private View itemView;
	private TextView nameView;

	ChoosePixiStorageViewHolder(ChoosePixiStorageAdapter adapter, View itemView) {
		this.adapter = adapter;
		this.itemView = itemView;
	}

	/**
	 * Finds the name view once and caches it for recycled rows.
	 */
	final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) itemView.findViewById(R.id.item_name);
		}
		return nameView;
	}

}

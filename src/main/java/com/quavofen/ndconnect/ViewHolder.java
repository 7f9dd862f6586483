/*
 * Caches a list row's background and name views. Each view is found with findViewById on first use
 * and reused afterwards, so recycled rows skip repeated lookups.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

class ViewHolder {
	
	private FrameLayout backgroundLayout;
	private TextView nameView;
	final WifiScanResultAdapter adapter;
	private View itemView;

	/**
	 * The row view must be the layout that contains item_background and item_name.
	 */
	ViewHolder(WifiScanResultAdapter a, View v) {
		adapter = a;
		itemView = v;
	}

	final FrameLayout getBackgroundLayout() {
		if (backgroundLayout == null) {
			backgroundLayout = (FrameLayout) itemView.findViewById(R.id.item_background);
		}
		return backgroundLayout;
	}

	final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) itemView.findViewById(R.id.item_name);
		}
		return nameView;
	}
	
}

/*
 * Belongs to one inflated row of DeviceItemAdapter, which creates the holder with the row and
 * stores it in that row's tag. A getter whose id is missing from the layout returns null and
 * retries the lookup on the next call.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches child lookups per row view, so each findViewById runs only on first access.
 */
class DeviceItemViewHolder {
	final public DeviceItemAdapter adapter;

	private View itemView;
	private TextView nameView;
    private ImageView maskView;
	
	DeviceItemViewHolder(DeviceItemAdapter adapter, View itemView) {
		this.adapter = adapter;
		this.itemView = itemView;
	}

	final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) itemView.findViewById(R.id.item_name);
		}
		return nameView;
	}

    final ImageView getMaskView() {
        if (maskView == null) {
            maskView = (ImageView) itemView.findViewById(R.id.item_mask);
        }
        return maskView;
    }
}

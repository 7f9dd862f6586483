/*
 * Belongs to one row that IntermediaryDeviceAdapter inflates from the item layout and stores in
 * the row's tag. It holds that row's icon, name and description views. A getter whose id is
 * missing from the layout returns null and retries the lookup on the next call.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches the child views of one list row. Each view is found with findViewById on first use only
 * and is reused when the row is recycled.
 */
class IntermediaryDeviceViewHolder {
   	private View itemView; 
    private ImageView icon;    
    private TextView nameView;
    private TextView descView;
    /**
     * Stored but never read by this class.
     */
    final IntermediaryDeviceAdapter adapter;
    
    IntermediaryDeviceViewHolder(final IntermediaryDeviceAdapter adapter, View itemView) {
        super();
        this.adapter = adapter;
        this.itemView = itemView;
    }
    
    final ImageView getIcon() {
    	if (icon == null) {
    		icon = (ImageView) itemView.findViewById(R.id.item_icon);
    	} 
    	return icon;
    }
    
    final TextView getNameView() {
    	if (nameView == null) {
    		nameView = (TextView) itemView.findViewById(R.id.item_name);
    	}
    	return nameView;
    }
    
    final TextView getDescView() {
    	if (descView == null) {
    		descView = (TextView) itemView.findViewById(R.id.item_desc);
    	}
    	return descView;
    }
}

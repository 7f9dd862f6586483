package com.quavofen.ndconnect.pixi;

import android.widget.Filter;

import com.quavofen.ndconnect.database.EventItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The constraint is an integer string: "0" keeps every item and any other value keeps only motion
 * items.
 */
class NotificationFilter extends Filter {

	final NotificationAdapter adapter;
	
	NotificationFilter(NotificationAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
    	// A null or non-numeric constraint throws here.
    	int index = Integer.parseInt(constraint.toString());
    	List<EventItem> filterList = new ArrayList<EventItem>(adapter.items.size());
    	if(index != 0) {
	    	for(int i=0; i<adapter.items.size(); i++) {
	    		if(adapter.items.get(i).hasMotion) {
	    			filterList.add(adapter.items.get(i));
	    		}
	    	}
	    	results.values = filterList;
	        results.count = filterList.size();
    	} else {
    		results.values = adapter.items;
	        results.count = adapter.items.size();
    	}
        return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Replaces adapter.items, so a later filter runs on the filtered list rather than the full
		// one.
		adapter.items = (List<EventItem>) results.values;
        adapter.notifyDataSetChanged();
	}

}

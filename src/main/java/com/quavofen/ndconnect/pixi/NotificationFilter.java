/*
 * Filters the adapter's event list by motion: a constraint of "0" keeps every item, and any other
 * integer keeps only items with hasMotion set. The unfiltered list is held in allItems, so
 * repeated filtering starts from the full list rather than the last result. It is reloaded when
 * the adapter's list is no longer the one last published.
 */
package com.quavofen.ndconnect.pixi;

import android.widget.Filter;

import com.quavofen.ndconnect.database.EventItem;

import java.util.ArrayList;
import java.util.List;

class NotificationFilter extends Filter {

	final NotificationAdapter adapter;
	// Full list that filtering starts from, and the list last handed to the adapter.
	private volatile List<EventItem> allItems;
	private volatile List<EventItem> published;
	
	NotificationFilter(NotificationAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
    	// The constraint must parse as an integer; otherwise parseInt throws
    	// NumberFormatException.
    	int index = Integer.parseInt(constraint.toString());
    	// A list installed through setItems differs from published, so it is taken as the new full
    	// list.
    	if(allItems == null || adapter.items != published) {
    		allItems = adapter.items;
    	}
    	List<EventItem> source = allItems;
    	List<EventItem> filterList = new ArrayList<EventItem>(source.size());
    	if(index != 0) {
	    	for(int i=0; i<source.size(); i++) {
	    		if(source.get(i).hasMotion) {
	    			filterList.add(source.get(i));
	    		}
	    	}
	    	results.values = filterList;
	        results.count = filterList.size();
    	} else {
    		results.values = source;
	        results.count = source.size();
    	}
        return results;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Replaces adapter.items; a later filter still runs on the full list kept in allItems.
		published = (List<EventItem>) results.values;
		adapter.items = published;
        adapter.notifyDataSetChanged();
	}

}

/*
 * Keeps the fragment's date label in step with the event list. When a scroll comes to rest, the
 * label shows the day of the first visible item. When the user starts dragging, an open date
 * selector is hidden.
 */
package com.quavofen.ndconnect.pixi;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Calendar;

class DateScrollListener extends RecyclerView.OnScrollListener {

	final EventListFragment host;
	DateScrollListener(EventListFragment host) {
		this.host = host;
	}
	
	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
	
	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int state) {
		if(state == RecyclerView.SCROLL_STATE_IDLE) {	// Scroll stopped
			LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
			int position = layoutManager.findFirstVisibleItemPosition();
			// findFirstVisibleItemPosition gives -1 when no item is visible, as with an empty
			// list, so the label is left as it was.
			if(-1 != position) {
				Calendar calendar = Calendar.getInstance();
				// The adapter position is used as an index into host.eventList, so that list must
				// match what the adapter shows.
				calendar.setTimeInMillis(host.eventList.get(position).timestamp);
				host.dateText.setText(host.dayFormat.format(calendar.getTime()));
			}
		} else if(state == RecyclerView.SCROLL_STATE_DRAGGING) {	// Scroll started
			if(host.dateSelectorLayout.getVisibility() == View.VISIBLE) {
				host.setCalendarVisible(false);
			}
		}
		
	}

}

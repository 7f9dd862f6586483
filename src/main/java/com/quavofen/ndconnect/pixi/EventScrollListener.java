/*
 * Keeps the events fragment's date label and date panel in step with scrolling of its event list.
 * When scrolling stops, the label shows the date of the first visible event. When the user starts
 * dragging, an open date panel is closed, and settling and per-pixel scroll updates are ignored.
 */
package com.quavofen.ndconnect.pixi;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

/*
   when end, chase the top item for its date to update panel date
   when begin, hide the date calendar view
   */
class EventScrollListener extends RecyclerView.OnScrollListener {
    final ThermoEventsFragment fragment;

    EventScrollListener(ThermoEventsFragment thermoEventsFragment){
        super();
        fragment = thermoEventsFragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // The cast assumes a LinearLayoutManager. findFirstVisibleItemPosition returns -1
                // when no item is visible, for example on an empty list.
                int index = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if ( -1 != index) {
                    Calendar c = Calendar.getInstance();
                    // The adapter position is used directly as an index into displayedEvents, so
                    // that list must hold events in the same order the adapter shows them.
                    c.setTimeInMillis(fragment.displayedEvents.get(index).timestamp);
                    Date then = c.getTime();
                    fragment.dateLabel.setText(fragment.dateFormat.format(then));
                }
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                // hide date selection panel if shown
                if (View.VISIBLE == fragment.datePanel.getVisibility()) {
                    fragment.setDatePanelVisible(false);
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                break;
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

    }
}

/*
 * RecyclerView adapter observer bound to an EventListFragment; change notifications reach
 * onChanged, which does nothing.
 */
package com.quavofen.ndconnect.pixi;

import android.support.v7.widget.RecyclerView;

class DataObserver extends RecyclerView.AdapterDataObserver {
	final EventListFragment host;
	DataObserver(EventListFragment host) {
		this.host = host;
	}
	
	@Override
	public void onChanged() {
	}
}

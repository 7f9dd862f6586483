package com.quavofen.ndconnect.pixi;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.quavofen.ndconnect.R;

class DeleteMenuListener implements PopupMenu.OnMenuItemClickListener {

	final ThermoEventsActivity activity;

	DeleteMenuListener(ThermoEventsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each delete is skipped while eventList is null. Every item, known or not, is reported as
		// handled by returning true.
		switch (item.getItemId()) {
			case R.id.item_delete_all:
				if (activity.eventList != null)
					activity.eventList.deleteAll();
				break;
			case R.id.item_delete_all_bookmark:
				if (activity.eventList != null)
					activity.eventList.deleteAllBookmarks();
				break;

			default:
				break;
		}
		return true;
	}
}

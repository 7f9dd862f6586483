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
		// The delete is skipped while eventListFragment is null. Every item, known or not, is reported as
		// handled by returning true.
		switch (item.getItemId()) {
			case R.id.item_delete_all:
				if (activity.eventListFragment != null)
					activity.eventListFragment.confirmDeleteAll();
				break;
			case R.id.item_delete_all_bookmark:
				// Threshold events carry no bookmarks, so there is nothing to delete.
				break;

			default:
				break;
		}
		return true;
	}
}

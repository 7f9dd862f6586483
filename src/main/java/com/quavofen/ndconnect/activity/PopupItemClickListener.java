/*
 * Item-click handler for a popup list: it maps the clicked row to the id stored for that row in
 * popupItems, forwards it to the activity, then closes the popup.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import java.util.HashMap;

class PopupItemClickListener implements AdapterView.OnItemClickListener {

	final FileListActivity activity;
	private final ListPopupWindow window;

	PopupItemClickListener(FileListActivity activity, ListPopupWindow window) {
		this.activity = activity;
		this.window = window;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
		// A row map without an "id" entry unboxes null and throws.
		int value = ((HashMap<String, Integer>) activity.popupItems.get(index)).get("id");
		activity.onPopupItemSelected(value);
		window.dismiss();
	}
}

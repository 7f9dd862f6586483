/*
 * Builds the start screen for one entry of DeviceManager.associatedList. It reads the entry's
 * index from the launching intent and swaps the action bar for a custom bar titled with that
 * entry's device name. The bar's back image gets a LocalCloseClickListener. The two text items on
 * the screen each get a listener that is given this activity.
 */
package com.quavofen.ndconnect.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;

/**
 * Entry screen of the phone's own storage: browse its folders, or see its camera photos. Both open
 * FileListActivity for the phone's entry ("index" in DeviceManager.associatedList).
 */
public class LocalEntryActivity extends Activity {
	Context context;
	int entryIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// With no "index" extra this falls back to 0, the first entry. The title lookup below
		// needs the index to be valid in DeviceManager.associatedList, or get() throws.
		entryIndex = getIntent().getIntExtra("index", 0);
		setContentView(R.layout.activity_local_entry);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		View bar = actionBar.getCustomView();
		bar.findViewById(R.id.imageview_back).setOnClickListener(new LocalCloseClickListener(this));
		// The custom bar has no menu on this screen, so its menu image is removed from the layout
		// rather than just hidden.
		bar.findViewById(R.id.imageview_menu).setVisibility(View.GONE);
		((TextView) bar.findViewById(R.id.textview_title))
				.setText(DeviceManager.associatedList.get(entryIndex).device.name);

		// Browsing and camera photos use two different listener classes, each holding this
		// activity.
		findViewById(R.id.textview_browse).setOnClickListener(new OpenFileListPlainClickListener(this));
		findViewById(R.id.textview_camera).setOnClickListener(new OpenFileListClickListener(this));
	}
}

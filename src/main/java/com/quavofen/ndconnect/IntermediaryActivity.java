/*
 * Sets up a custom action bar with a back control and a destination title. It fills the list from
 * DeviceManager.associatedList through IntermediaryDeviceAdapter, which shows only phone and HDD
 * entries. Item clicks go to IntermediaryItemClickListener, and the child screen's answer comes
 * back in onActivityResult, matched against the action extra.
 */
package com.quavofen.ndconnect;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lets the user choose where a copy, move or rip goes: the phone or a device with a disk. The
 * chosen entry opens PasteActivity (request code = action), whose answer is handed back as this
 * screen's result.
 */
public class IntermediaryActivity extends Activity {
	Context context;
	/**
	 * The action extra, 0 when absent. onActivityResult accepts only a result whose request code
	 * equals it.
	 */
	int action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		action = getIntent().getIntExtra("action", 0);
		setContentView(R.layout.activity_intermediary);

		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so this screen needs a theme
		// that has one.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		View bar = actionBar.getCustomView();
		bar.findViewById(R.id.imageview_back).setOnClickListener(new IntermediaryFinishClickListener(this));
		bar.findViewById(R.id.imageview_menu).setVisibility(View.GONE);
		((TextView) bar.findViewById(R.id.textview_title)).setText(R.string.choose_destination);

		ListView list = (ListView) findViewById(R.id.listview_devices);
		list.setAdapter(new IntermediaryDeviceAdapter(this, this, DeviceManager.associatedList));
		list.setOnItemClickListener(new IntermediaryItemClickListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves this list open for another choice.
		if (requestCode == action && resultCode == RESULT_OK) {
			// Passes the child screen's data intent through unchanged, so this screen's caller
			// receives the same extras the child returned.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}

/*
 * Shows a fixed list of bit rates; tapping a row returns its value to the caller in the "bitRate"
 * extra with RESULT_OK and closes the screen.
 */
package com.quavofen.ndconnect;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

public class RipBitRateActivity extends ListActivity {
	private Context context;

	/**
	 * Row positions map straight to this list, so tapping the third row returns 256.
	 */
	private List<Integer> bitRates = Arrays.asList(128, 192, 256, 320);
	private ListView listView;

	private ImageView backButton;

	private BitRateAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rip_bitrate);

		context = this;

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new CloseOnClickListener(this));	
		
		listView = getListView();
		
		updateAdapter();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectBitRate(position);
		super.onListItemClick(l, v, position, id);
	}

	private void updateAdapter() {
		// The first call creates and installs the adapter; later calls keep it and only notify it
		// of changes, with fast scroll switched off around the notification.
		if (null != adapter) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);

		} else {
			adapter = new BitRateAdapter(this, context, bitRates);
			setListAdapter(adapter);
		}
	}

	private void selectBitRate(int position){
		Intent data = new Intent();
		//Return the selected bit rate
		data.putExtra("bitRate",bitRates.get(position));
		setResult(RESULT_OK, data);
		finish();
	}
}

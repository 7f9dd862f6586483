/*
 * List adapter for Wi-Fi scan results. Each row shows an SSID, except while the activity is
 * scanning, when the last position becomes an "add Wi-Fi network" entry. Row views are recycled
 * through a ViewHolder stored in the view's tag. The two view types keep the add entry's styling
 * from reaching SSID rows.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser;

import java.util.List;

class WifiScanResultAdapter extends BaseAdapter {
	
/*attributes------------------------------------------------*/
	final SettingsWiFiActivity settingsActivity;
	/**
	 * Row source, held by reference rather than copied, so changes made by the caller appear after
	 * notifyDataSetChanged.
	 */
	private List<StaModeGetScanResultXmlParser.StaModeScanResult> scanResults;
	private Context context;
	private LayoutInflater inflater;

/*operation-------------------------------------------------*/
	public WifiScanResultAdapter(SettingsWiFiActivity activity, Context context, List list) {	
		settingsActivity = activity;
		inflater = LayoutInflater.from(context);
		this.scanResults = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return scanResults.size();
	}
	
	@Override
	public Object getItem(int position) {
		return scanResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types, so the list recycles a view only into rows of the same type.
		return 2;
	}

	// while the flag is set, the last row is the "add Wi-Fi network" entry
	@Override
	public int getItemViewType(int position) {
		// The add entry replaces the last scan result instead of following it. For example, with 5
		// results while scanning, positions 0–3 show SSIDs and position 4 shows the add entry.
		return (settingsActivity.scanning && position >= scanResults.size()-1)? 1: 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final int type = getItemViewType(position);
		ViewHolder holder;
		if (view == null) {
			if (type == 0) {
				view = inflater.inflate(R.layout.device_list_item, null);
			} else { // type == 1
				// Both types inflate the same layout; they differ only in the styling applied
				// below.
				view = inflater.inflate(R.layout.device_list_item, null);
			}
			holder = new ViewHolder(this, view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		FrameLayout backgroundLayout = holder.getBackgroundLayout();
		TextView nameView = holder.getNameView();
		switch(type) {
		case 0:
			nameView.setText(scanResults.get(position).ssid);
			break;
		case 1:
			// Transparent background and black text are set only on type 1 views. Because
			// recycling keeps types apart, type 0 rows never inherit them.
			backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
			nameView.setText(R.string.add_wifi_network);
			nameView.setTextColor(Color.BLACK);
			break;
		}
		return view;
	}
	
}

/*
 * Adapter for ChooseDeviceActivity that turns each StorageClass in the caller's list into a
 * device_list_item row showing its name field. Row views are reused, and each row keeps its
 * DeviceViewHolder in the view tag.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavofen.ndconnect.provider.StorageClass;

import java.util.List;

/**
 * Shows StorageClass items by ssid. It holds the caller's list itself, not a copy.
 */
class ChooseDeviceAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<StorageClass> items;
	final ChooseDeviceActivity activity;

	/**
	 * The raw List is accepted unchecked, and getView reads each element as StorageClass. The
	 * activity is stored, but this adapter's own methods never use it. Changes to the caller's
	 * list appear after notifyDataSetChanged.
	 */
	public ChooseDeviceAdapter(ChooseDeviceActivity activity, Context context, List items) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id changes when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder vh = null;

		// Recycled rows carry their holder in the tag, so inflation happens only for new rows.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.device_list_item, null);
			vh = new DeviceViewHolder(this, convertView);
			convertView.setTag(vh);
		} else {
			vh = (DeviceViewHolder) convertView.getTag();
		}

		// Only the name is bound, and a recycled row's text is overwritten on every bind, so no
		// earlier row's name remains.
		vh.getNameView().setText(this.items.get(position).name);

		return convertView;
	}

}

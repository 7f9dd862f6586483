/*
 * Adapter for ChoosePixiActivity that shows each StorageClass in the caller's list as one row with
 * its name field. It reuses row views together with the ChoosePixiStorageViewHolder kept in each
 * view's tag.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;

import java.util.List;

/**
 * Lists stored devices by ssid; unlike PixiDeviceAdapter, item ids are positions.
 */
class ChoosePixiStorageAdapter extends BaseAdapter {

	final ChoosePixiActivity activity;

	private LayoutInflater inflater;

	private Context context;

	private List<StorageClass> devices;

	/**
	 * Keeps the given list itself, so later changes to it reach the adapter after
	 * notifyDataSetChanged. Elements must be StorageClass, because getView reads them as such. The
	 * activity and context are stored but not read here.
	 */
	public ChoosePixiStorageAdapter(ChoosePixiActivity activity, Context context,
			List devices) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.devices = devices;
		this.context = context;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so an id does not stay with its item when the list is
		// reordered or shrinks.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChoosePixiStorageViewHolder holder;
		// Inflates only when no recycled view is given; the holder is kept in the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_list_item, null);
			holder = new ChoosePixiStorageViewHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChoosePixiStorageViewHolder) convertView.getTag();
		}

		TextView name = holder.getNameView();
		// Only the ssid is shown for each row.
		name.setText(devices.get(position).name);

		return convertView;
	}

}

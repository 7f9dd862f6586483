/*
 * List adapter with one row per device in its list, showing the name and, in developer mode, the
 * signal strength. Rows are recycled, and each row keeps a view holder in its view's tag.
 * setDevices swaps the backing list and asks the list to redraw.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavofen.ndconnect.mqttclient.DeviceInfo;

import java.util.List;

public class PixiDeviceAdapter extends BaseAdapter {

	final ChoosePixiActivity activity;

	private LayoutInflater inflater;
	private SharedPreferences preferences;
	private Context context;
	boolean developerMode = false;
	private List<DeviceInfo> devices;

	public PixiDeviceAdapter(ChoosePixiActivity activity,
			Context context,List devices) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		// Read only once here, so a change to the "dev" preference takes effect only in a new
		// adapter.
		developerMode = preferences.getBoolean("dev", false);
		this.devices = devices;
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return getDevice(position);
	}

	public DeviceInfo getDevice(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PixiDeviceViewHolder holder;
		// Only a newly inflated row gets a new holder; a recycled row reuses the holder in its
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.accessory_list_item, null);
			holder = new PixiDeviceViewHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (PixiDeviceViewHolder) convertView.getTag();
		}

		TextView name = holder.getNameView();
		TextView description = holder.getDescriptionView();

		name.setText(devices.get(position).name);
		// Shown as decimal text; the holder hides this view unless developer mode is on.
		description.setText(String.valueOf(devices.get(position).signalStrength));

		return convertView;
	}

	public void setDevices(List<DeviceInfo> devices) {
		this.devices = devices;
		notifyDataSetChanged();
	}

}

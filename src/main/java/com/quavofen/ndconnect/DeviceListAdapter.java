/*
 * List adapter that shows the name of each StorageClass in the given list, one device_list_item
 * row per entry. Rows are recycled through convertView, and a DeviceListViewHolder kept in the
 * view tag caches the name view. The list is held by reference, so later changes show once the
 * adapter is notified.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavofen.ndconnect.provider.StorageClass;

import java.util.List;

class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private List<StorageClass> devices;
    private LayoutInflater inflater;

    final ChooseAssociateDeviceActivity activity;

    public DeviceListAdapter(ChooseAssociateDeviceActivity chooseAssociateDeviceActivity, Context context, List list) {
        this.activity = chooseAssociateDeviceActivity;
        this.inflater = LayoutInflater.from(context);
        this.devices = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.devices.size();
    }

    @Override
    public Object getItem(int position) {
        return this.devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when entries before it are added or
        // removed.
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceListViewHolder holder;
        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters on the row's root are not
            // applied.
            convertView = this.inflater.inflate(R.layout.device_list_item, null);
            holder = new DeviceListViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (DeviceListViewHolder) convertView.getTag();
        }
        holder.getNameView().setText(((StorageClass) this.devices.get(position)).name);
        return convertView;
    }
}

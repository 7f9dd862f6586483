/*
 * Shows a filtered view of the associated-device list without copying it. The constructor records
 * the indexes of entries that are neither phone nor HDD, and toRealPosition maps each visible row
 * back to its index in the full list. Every getter goes through that mapping, so count, item, id
 * and row content agree. The hidden set is built only in the constructor, so it matches the list
 * as it was at that time.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists only the phone and HDD entries of the given device list. Every other entry keeps its index
 * in that list but is skipped through hiddenPositions.
 */
class IntermediaryDeviceAdapter extends BaseAdapter {
    /**
     * Indexes into devices of the entries not shown, in ascending order and with no duplicates.
     */
    ArrayList<Integer> hiddenPositions;
    final IntermediaryActivity activity;

    private Context context;

    private List<AssociatedClass> devices;

    private LayoutInflater inflater;

    public IntermediaryDeviceAdapter(final IntermediaryActivity activity, Context context, List devices) {
        super(
        );

        this.activity = activity;
        // The constructor loop adds hidden indexes in ascending order, and toRealPosition relies
        // on that order.
        this.hiddenPositions = new ArrayList<Integer>();
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.context = context;

        // only phones and HDDs are listed, every other position is hidden
        for (int i = 0; i < devices.size(); i++) {
            boolean isVisible;
            // Every entry's device is read here, so a null element or a null device throws during
            // construction.
            if (((AssociatedClass) devices.get(i)).device.isPhone()) {
                isVisible = true;
            } else if (((AssociatedClass) devices.get(i)).device.isHdd()) {
                isVisible = true;
            } else {
                isVisible = false;
            }

            if (!isVisible) {
                hiddenPositions.add(Integer.valueOf(i));
            }
        }
    }

    // maps a visible list position to its index in the full device list
    private int toRealPosition(int position) {
        // Each hidden index at or below the running position pushes it one step further. Example:
        // with hidden [0, 2], position 1 becomes 2 and then 3.
        int realPosition = position;
        // The walk can stop at the first hidden index above the running position because the list
        // is sorted, so no later index can matter. Example: with hidden [3] and position 1, 3 is
        // greater than 1, so the loop breaks and the result stays 1.
        for (Integer hiddenPos : hiddenPositions)
            if (hiddenPos > realPosition)
                break;
            else
                realPosition++;

        return realPosition;
    }

    @Override
    public int getCount() {
        // Counts visible rows only.
        return devices.size() - hiddenPositions.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(toRealPosition(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the index in the full device list, not the visible position.
        return toRealPosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IntermediaryDeviceViewHolder deviceViewHolder;
        // Computed once and reused below, so every lookup for this row refers to the same
        // full-list entry.
        int realPosition = toRealPosition(position);

        // A recycled row already carries its holder in its tag, so each row is inflated and given
        // a holder only once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item, null);
            deviceViewHolder = new IntermediaryDeviceViewHolder(this, convertView);
            convertView.setTag(deviceViewHolder);
        } else {
            deviceViewHolder = (IntermediaryDeviceViewHolder) convertView.getTag();
        }

        ImageView imageView = deviceViewHolder.getIcon();
        // Accessories, and devices that match none of these branches, leave the icon as it is.
        if(devices.get(realPosition).device.isPhone()) {
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.main_phone_));
        }
        else if (devices.get(realPosition).device.isPlug()) {
            if (devices.get(realPosition).device.isCamera()) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.main_camera_));
            }
            else if (devices.get(realPosition).device.isOdd()) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.main_odd_));
            }
            else if (devices.get(realPosition).device.isHdd()) {
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.main_hdd_));
            }
        }
        else if (devices.get(realPosition).device.isAccessory()) {
            //do nothing
        }

        // Shows device.name; the entry's own displayName field is not used here.
        deviceViewHolder.getNameView().setText(devices.get(realPosition).device.name);
        // The description line is never shown in this list.
        deviceViewHolder.getDescView().setVisibility(View.GONE);

        return convertView;
    }
}

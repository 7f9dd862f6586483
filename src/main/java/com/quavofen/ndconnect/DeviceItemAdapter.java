/*
 * Adapter for the device list in DeviceListActivity. Each DeviceItem becomes a device_list_item
 * row whose background, text indent and mask icon depend on the row's view type. Type 2 rows,
 * which have kind 3 and are not first, get a grey background, a deeper indent and a visible mask
 * that clicks through DeviceMaskClickListener. All other rows get the default background and no
 * mask. Row views are reused through the DeviceItemViewHolder stored in each view's tag.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class DeviceItemAdapter extends BaseAdapter {
	final public DeviceListActivity activity;

	private List<DeviceItem> items;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Screen density, read once in the constructor and used to turn dp margins into pixels.
	 */
	private float density;

	/**
	 * The raw list must hold DeviceItem objects; each element is read as DeviceItem.
	 */
	public DeviceItemAdapter(DeviceListActivity activity, Context context, List items) {
		this.activity = activity;
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover every value from getItemViewType: 0 for the first row, 2 for kind 3 rows, 1
		// otherwise.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		// Row 0 is type 0 even when its kind is 3, so it never shows the mask.
		if (position == 0) {
			return 0;
		} else if (items.get(position).kind == 3) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceItemViewHolder holder = null;
		if (convertView == null) {
			// With a null parent, layout params from the XML root are not applied.
			convertView = inflater.inflate(R.layout.device_list_item, null);
			holder = new DeviceItemViewHolder(this, convertView);
			convertView.setTag(holder);
		} else {
			holder = (DeviceItemViewHolder) convertView.getTag();
		}

		TextView text = holder.getNameView();
		text.setText(items.get(position).name);
		// ListView hands back a recycled view only for the same view type. Even so, the
		// background, text layout and mask visibility are all set on every bind, so nothing left
		// over from an earlier row shows.
		if (getItemViewType(position) == 2) {
			convertView.setBackgroundResource(R.color.alpha_grey_bg);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Converts dp to pixels: 70 dp at density 2.0 gives 140 px; other rows use 40 dp.
			int lfetMargin = (int) (70 * density);
			params.setMargins(lfetMargin, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			text.setLayoutParams(params);
		} else {
			convertView.setBackgroundResource(R.drawable.choose_device_item_bg);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// At density 1.5 this gives 60 px. The cast drops any fraction, so 40 dp at density
			// 1.33 gives 53.2, which becomes 53.
			int lfetMargin = (int) (40 * density);
			params.setMargins(lfetMargin, 0, 0, 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			text.setLayoutParams(params);
		}

        ImageView mask = holder.getMaskView();
        if(2 == getItemViewType(position)){
            // The icon is chosen on every bind from the item's current isEnabled, so a change to
            // the item appears once the list redraws.
            if (items.get(position).isEnabled()) {
				mask.setImageResource(R.drawable.ic_mask_on);
			} else{
				mask.setImageResource(R.drawable.ic_mask_off);
			}
            mask.setVisibility(View.VISIBLE);
            // A new listener on every bind, so a recycled row always uses its current position.
            mask.setOnClickListener(new DeviceMaskClickListener(activity, position));
        }else {
            // Set on every bind that has no mask, so visibility never depends on what the view
            // showed before.
            mask.setVisibility(View.GONE);
        }

		return convertView;
	}
}

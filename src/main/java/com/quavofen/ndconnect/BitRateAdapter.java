/*
 * Feeds a list of bit rates into a list view for RipBitRateActivity, one row per entry. getView
 * reuses recycled rows through the BitRateViewHolder kept in each row's tag, so a row's text view
 * is looked up only once. Each row shows the rate followed by " kbps ". The first row also gets
 * the smallest-size label and the last row the best-quality label; these go by position only, not
 * by value.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

class BitRateAdapter extends BaseAdapter {
    final RipBitRateActivity activity;
    private LayoutInflater inflater;
    private List<Integer> bitRates;
    private Context context;

    public BitRateAdapter(RipBitRateActivity activity, Context c, List bitRates) {
        this.activity = activity;
        inflater = LayoutInflater.from(c);
        this.bitRates = bitRates;
        this.context = c;
    }

    @Override
    public int getCount() {
        return bitRates.size();
    }

    @Override
    public Object getItem(int position) {
        return bitRates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BitRateViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_list_item, null);
            holder = new BitRateViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (BitRateViewHolder) convertView.getTag();
        }
        TextView nameView = holder.getNameView();
        String bitRateString = String.valueOf(bitRates.get(position)) + " kbps ";

        // With a single entry, position 0 matches this branch first, so that row shows only the
        // smallest-size label and never the best-quality one.
        if (position == 0) {
            bitRateString += activity.getString(R.string.smallest_size);
        } else if (position == bitRates.size() - 1) {
            bitRateString += activity.getString(R.string.best_quality);
        }

        nameView.setText(bitRateString);

        return convertView;
    }
}

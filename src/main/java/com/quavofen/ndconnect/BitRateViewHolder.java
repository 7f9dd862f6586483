/*
 * Caches the name TextView of one list row: getNameView looks it up with findViewById on first use
 * and returns the same view after that.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class BitRateViewHolder {
    final BitRateAdapter adapter;
    private TextView nameView;
    private View itemView;

    BitRateViewHolder(BitRateAdapter adapter, View view) {
        this.adapter = adapter;
        this.itemView = view;
    }

    final TextView getNameView() {
        if (nameView == null) {
            nameView = (TextView) itemView.findViewById(R.id.item_name);
        }
        return nameView;
    }
}

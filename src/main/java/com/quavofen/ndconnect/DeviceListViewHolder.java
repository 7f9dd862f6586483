/*
 * Per-row cache for the name TextView. The first getNameView call finds it under the row root, and
 * later calls on a recycled row reuse it instead of searching again.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class DeviceListViewHolder {

    private TextView nameView;
    private View root;

    final DeviceListAdapter adapter;

    DeviceListViewHolder(DeviceListAdapter deviceListAdapter, View view) {
        this.adapter = deviceListAdapter;
        this.root = view;
    }

    final TextView getNameView() {
        if (this.nameView == null) {
            this.nameView = (TextView) this.root.findViewById(R.id.item_name);
        }
        return this.nameView;
    }
}

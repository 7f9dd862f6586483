/*
 * View holder for one list row that looks up the row's icon, name and description views on first
 * request and caches them, so repeated binding avoids repeated findViewById calls.
 */
package com.quavofen.ndconnect.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;

class ItemHolder {
    private ImageView icon;
    private TextView nameView;
    final FileListAdapter owner;
    private TextView descView;
    private View itemView;

    ItemHolder(FileListAdapter owner, View view) {
        this.owner = owner;
        this.itemView = view;
    }

    final ImageView getIcon() {
        // If the row layout lacks this id, findViewById returns null, nothing is cached and the
        // lookup repeats on every call.
        if (this.icon == null) {
            this.icon = (ImageView) this.itemView.findViewById(R.id.item_icon);
        }
        return this.icon;
    }

    final TextView getName() {
        if (this.nameView == null) {
            this.nameView = (TextView) this.itemView.findViewById(R.id.item_name);
        }
        return this.nameView;
    }

    final TextView getDesc() {
        if (this.descView == null) {
            this.descView = (TextView) this.itemView.findViewById(R.id.item_desc);
        }
        return this.descView;
    }
}

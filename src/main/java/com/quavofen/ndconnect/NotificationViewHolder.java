/*
 * Holds one notification row's view and hands out its four text views, each found by id on first
 * request and cached; the adapter keeps one holder per row in the row's tag so recycled rows skip
 * the lookups.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.TextView;

class NotificationViewHolder {
    final NotificationAdapter adapter;
    private View itemView;
    private TextView messageView;
    private TextView nameView;
    private TextView timestampView;
    private TextView unreadView;

    NotificationViewHolder(NotificationAdapter nA, View itemView) {
        this.adapter = nA;
        this.itemView = itemView;
    }

    final TextView getNameView() {
        // The lookup runs at most once per holder unless it returns null, in which case it runs
        // again on the next call.
        if (this.nameView == null) {
            this.nameView = (TextView) this.itemView.findViewById(R.id.item_device_name);
        }
        return this.nameView;
    }

    final TextView getMessageView() {
        if (this.messageView == null) {
            this.messageView = (TextView) this.itemView.findViewById(R.id.item_message);
        }
        return this.messageView;
    }

    final TextView getTimestampView() {
        if (this.timestampView == null) {
            this.timestampView = (TextView) this.itemView.findViewById(R.id.item_timestamp);
        }
        return this.timestampView;
    }

    final TextView getUnreadView() {
        if (this.unreadView == null) {
            this.unreadView = (TextView) this.itemView.findViewById(R.id.textview_unread_count);
        }
        return this.unreadView;
    }
}

/*
 * Binds a list of event items to rows of a notification list, showing each item's name, a message
 * built by the owning activity, a time or date stamp and an unread badge. Row views are inflated
 * once and then recycled, with a view holder kept in each row's tag so the child views are looked
 * up only once. Unread counts come from a shared accessory event manager keyed by the item's uuid.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavofen.ndconnect.database.EventItem;
import com.quavofen.ndconnect.pixi.AccessoryEventManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class NotificationAdapter extends BaseAdapter {
    final NotificationCenterActivity activity;
    private List<EventItem> items;
    private Context context;
    private LayoutInflater inflater;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.M.dd");
    /**
     * Captured when the adapter is built, so "today" means the day of construction, not the day a
     * row is drawn.
     */
    private Calendar calendar = Calendar.getInstance();
    AccessoryEventManager unreadCounter;

    public NotificationAdapter(NotificationCenterActivity nCA, Context context, List entries) {
        this.activity = nCA;
        this.inflater = LayoutInflater.from(context);
        this.items = entries;
        this.context = context;
        this.unreadCounter = AccessoryEventManager.getInstance(this.context);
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
        // The id is just the position, so it does not follow an item if the list changes order.
        return (long) position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationViewHolder holder;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.notification_list_item, null);
            holder = new NotificationViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (NotificationViewHolder) convertView.getTag();
        }
        holder.getNameView().setText(this.items.get(position).name);
        holder.getMessageView().setText(this.activity.getNotificationMessage(this.items.get(position)));
        TextView timeView = holder.getTimestampView();
        // Events from today show the time only, older ones the date
        if (isToday(this.items.get(position).timestamp)) {
            timeView.setText(this.timeFormat.format(new Date(this.items.get(position).timestamp)));
        } else {
            timeView.setText(this.dateFormat.format(new Date(this.items.get(position).timestamp)));
        }
        TextView unreadView = holder.getUnreadView();
        int unreadCount = this.unreadCounter.getEventCount(this.items.get(position).uuid);
        if (unreadCount == 0) {
            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without unread
            // events keep the same layout.
            unreadView.setVisibility(4);
        } else {
            unreadView.setVisibility(0);
            unreadView.setText(String.valueOf(unreadCount));
        }
        return convertView;
    }

    private boolean isToday(long time) {
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(time);
        // Compares day of month, month and year; e.g. a timestamp from the same date a year
        // earlier differs only in the year and is shown with the date format.
        return other.get(5) == this.calendar.get(5) && other.get(2) == this.calendar.get(2) && other.get(1) == this.calendar.get(1);
    }
}

/*
 * Fills a list row with a snapshot event: its time, its name and message separated by a tab, and,
 * when a thumbnail URL is present, a bookmark icon and the image loaded by Picasso. Rows without a
 * thumbnail clear and hide the image and clear the bookmark icon. Taps on the row or on the
 * bookmark icon go to NotificationAdapter.listener with the adapter position, and setHeaderVisible
 * and setTimestamp drive the date header.
 */
package com.quavofen.ndconnect.pixi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SnapshotViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {
    private TextView headerView;
    private TextView dateTimeView;
    private TextView messageView;
    private ImageView snapshotView;
    private ImageView bookmarkView;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("E , MMM d");
    private Calendar calendar = Calendar.getInstance();

    public SnapshotViewHolder(View itemView) {
        super(itemView);

        headerView = (TextView) itemView.findViewById(R.id.textHeader);
        dateTimeView = (TextView) itemView.findViewById(R.id.textDateTime);
        messageView = (TextView) itemView.findViewById(R.id.textMessage);
        snapshotView = (ImageView) itemView.findViewById(R.id.imgSnapshot);
        bookmarkView = (ImageView) itemView.findViewById(R.id.imgBookmark);

        itemView.setOnClickListener(this);
        // The holder handles both views, and onClick tells them apart by view id.
        bookmarkView.setOnClickListener(this);
    }

    public void bind(Context context, EventItem event) {
        calendar.setTimeInMillis(event.timestamp);
        dateTimeView.setText(timeFormat.format(calendar.getTime()));

        // e.g. name Door and message Motion show as Door, a tab, then Motion.
        messageView.setText(event.name + "\t" + event.message);

        if(event.thumbnailUrl != null) {
            // The icon is set on every bind, so a recycled row always shows this event's bookmark
            // state.
            if (event.bookmarked) {
                bookmarkView.setImageResource(R.drawable.icon_bookmark_on);
            }
            else {
                bookmarkView.setImageResource(R.drawable.icon_bookmark_off);
            }
            snapshotView.setVisibility(View.VISIBLE);
            // Load the snapshot without keeping it in the memory cache
            com.squareup.picasso.Picasso.with(context).load(event.thumbnailUrl).memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_STORE).into(snapshotView);
        } else {
            // Clearing the drawable stops a recycled row from keeping the previous event's image.
            snapshotView.setImageDrawable(null);
            snapshotView.setVisibility(View.GONE);
            bookmarkView.setImageDrawable(null);
        }
    }

    public void setHeaderVisible(boolean visible) {
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    public void setTimestamp(long timestamp) {
        calendar.setTimeInMillis(timestamp);
        headerView.setText(dateFormat.format(calendar.getTime()));
    }

    @Override
    public void onClick(View view) {
        // A row tap is recognized by the item view having the id R.id.itemView.
        if (view.getId() == R.id.itemView) {
            if (NotificationAdapter.listener != null) {
                NotificationAdapter.listener.onItemClick(getAdapterPosition());
            }
        }
        else if (view.getId() == R.id.imgBookmark) {
            // A bookmark tap goes to onBookmarkClick rather than onItemClick.
            if (NotificationAdapter.listener != null) {
                NotificationAdapter.listener.onBookmarkClick(getAdapterPosition());
            }
        }
    }
}

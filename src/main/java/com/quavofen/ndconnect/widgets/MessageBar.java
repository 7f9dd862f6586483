/*
 * Bar that shows one EventItem as an icon followed by its name and message. The constructor
 * inflates view_messagebar and keeps its icon and text views. setMessage fills those views and
 * remembers the item, which getMessage hands back.
 */
package com.quavofen.ndconnect.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.database.EventItem;

public class MessageBar extends FrameLayout {
    private LayoutInflater inflater;
    private ImageView icon;
    private TextView message;
    private EventItem mMessageItem;

    public MessageBar(Context context) {
        this(context, null);
    }

    public MessageBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so addView gives the root FrameLayout's default layout params
        // instead of those declared in the layout file.
        View view = inflater.inflate(R.layout.view_messagebar, null);
        icon = (ImageView) view.findViewById(R.id.imageview_icon);
        message = (TextView) view.findViewById(R.id.textview_message);
        addView(view);
    }

    public void setMessage(EventItem msg) {
        // msg must be non-null, since its fields are read below.
        mMessageItem = msg;
        // Set the security icon before the message text
        icon.setImageResource(R.drawable.ic_security);
        // Name and message are joined by a tab character in a single text view.
        message.setText(msg.name + "\t" + msg.message);
        // Selected so that the text can marquee
        message.setSelected(true);
    }

    public EventItem getMessage() {
        // Null until setMessage has been called.
        return mMessageItem;
    }
}

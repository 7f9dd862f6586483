/*
 * Feeds a GridView one cell per CalendarDay, showing the short weekday name and the day of month
 * of the day's timestamp. NxCalendarView hands it the visible week through setItems and then calls
 * notifyDataSetChanged. getView recycles cells through a DayViewHolder kept in each view's tag,
 * and it colours and decorates each cell from the day's available and bookmarked flags.
 */
package com.quavofen.ndconnect.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavofen.ndconnect.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class CalendarAdapter extends BaseAdapter {

	final NxCalendarView calendarView;

	/**
	 * Null until setItems is called. getCount reports 0 in that case, but getItem and getView
	 * index the list directly and need it set.
	 */
	private List<CalendarDay> items = null;
	private LayoutInflater inflater = null;
	private SimpleDateFormat weekdayFormat = new SimpleDateFormat("E");  // Mon, Tue, etc
	/**
	 * Pattern "d" gives the day of month without padding, for example 5 rather than 05. Both
	 * formatters use the default locale and timezone.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("d");
	private Context context;
	
	public CalendarAdapter(NxCalendarView calendarView, Context context) {
		super();
		this.calendarView = calendarView;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(List<CalendarDay> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayViewHolder holder = null;
				
		CalendarDay item = items.get(position);
		
		// A fresh cell is inflated, and its two TextViews are looked up once and stored in the
		// tag. A recycled convertView reuses that holder, so every branch below must set the text,
		// colour and icon again, or values from the day the cell showed before would remain.
		if (convertView == null) {
			holder = new DayViewHolder(CalendarAdapter.this);
			convertView = inflater.inflate(R.layout.item_date_picker, null);
			
			holder.weekdayText = (TextView) convertView.findViewById(R.id.textview_weekday);
			holder.dateText = (TextView) convertView.findViewById(R.id.textview_date);
			convertView.setTag(holder);
		} else {
			holder = (DayViewHolder) convertView.getTag();
		}

		holder.weekdayText.setText(weekdayFormat.format(new Date(item.getTimestamp())));
		holder.dateText.setText(dayFormat.format(new Date(item.getTimestamp())));
		
		// Available days get the on or off bookmark icon below the date and black text.
		// Unavailable days always get the off icon and a fixed muted colour, and
		// NxCalendarView.onItemClick does not report them.
		if (item.isAvailable()) {
			
			if (item.isBookmarked()) {
			    Drawable icon = context.getResources().getDrawable(R.drawable.icon_bookmark_on);
			    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				holder.dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
			} else {
			    Drawable icon = context.getResources().getDrawable(R.drawable.icon_bookmark_off);
			    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				holder.dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
			}
			
			holder.weekdayText.setTextColor(Color.BLACK);
			holder.dateText.setTextColor(Color.BLACK);
		} else {

	        Drawable icon = context.getResources().getDrawable(R.drawable.icon_bookmark_off);
	        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
	        holder.dateText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, icon);
			  
	        int color = 0xFFA6A6A6;
			holder.dateText.setTextColor(color);
			holder.weekdayText.setTextColor(color);
		}
		
		return convertView;
	}
	
}

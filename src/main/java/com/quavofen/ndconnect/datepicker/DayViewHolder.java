/*
 * Caches a day cell's weekday and date TextViews so CalendarAdapter.getView skips the lookups on
 * recycled views.
 */
package com.quavofen.ndconnect.datepicker;

import android.widget.TextView;

class DayViewHolder {

	final CalendarAdapter adapter;

	TextView weekdayText;
	TextView dateText;

	DayViewHolder(CalendarAdapter adapter) {
		this.adapter = adapter;
	}
	
}

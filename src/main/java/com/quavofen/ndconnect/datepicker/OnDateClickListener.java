package com.quavofen.ndconnect.datepicker;

/**
 * Called only for days marked available. timestamp is the value stored in that CalendarDay.
 */
public interface OnDateClickListener {

	/**
	 * Callback to be invoked when a date in the calendar is selected.
	 * @param timestamp the timestamp of a date
	 */
	public void onDateSelected(long timestamp);
	
}

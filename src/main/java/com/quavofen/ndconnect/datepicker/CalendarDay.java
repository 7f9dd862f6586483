package com.quavofen.ndconnect.datepicker;

/**
 * One day cell of the date picker: the day's start time, whether the day has events, and whether
 * one of them is bookmarked.
 */
public class CalendarDay {
	public final long timestamp;
	private final boolean available;
	private final boolean bookmarked;

	public CalendarDay(long timestamp, boolean available, boolean bookmarked) {
		this.timestamp = timestamp;
		this.available = available;
		this.bookmarked = bookmarked;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isBookmarked() {
		return bookmarked;
	}
}

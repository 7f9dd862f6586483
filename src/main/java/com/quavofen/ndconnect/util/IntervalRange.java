package com.quavofen.ndconnect.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class IntervalRange {
	private int intervalDays = 7;
	/**
	 * 7 days are 604800000 ms; minus 1 gives 604799999, making the end inclusive.
	 */
	private long intervalMillis = intervalDays * 24 * 3600 * 1000L - 1;
	private int periodIndex = 0;

	private GregorianCalendar calendar;

	// Start time of the first range (used as an anchor for start time)
	private final long referenceTime;
	// Start time of current range
	private long rangeStart;
	// End time of current range
	private long rangeEnd;
	private TimeRange range;

	/**
	 * Ranges over the last 7 days, ending with today.
	 */
	public IntervalRange() {
		GregorianCalendar currentDay = new GregorianCalendar();
		referenceTime = setupRange(currentDay.get(Calendar.YEAR),
				currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DATE));
	}

	/**
	 * month is zero-based as in GregorianCalendar. Interval days are set first because setupRange
	 * reads them, and a value of 0 or less throws.
	 */
	public IntervalRange(int year, int month, int date, int intervalDays) {
		setIntervalDays(intervalDays);
		// Store reference time
		referenceTime = setupRange(year, month, date);
	}

	private long setupRange(int year, int month, int date) {
		// Setup start time of the first range
		calendar = new GregorianCalendar(year, month, date);
		// Move the start back so that the range ends with the given day
		calendar.add(Calendar.DATE, -(intervalDays - 1));
		rangeStart = calendar.getTimeInMillis();
		rangeEnd = rangeStart + intervalMillis;
		range = new TimeRange(rangeStart, rangeEnd);
		periodIndex = 0;

		SimpleDateFormat simpleDate = new SimpleDateFormat("MM/d HH:mm:ss");
		return calendar.getTimeInMillis();
	}

	/**
	 * Does not rebuild the current range; only setupRange applies a new length.
	 */
	public void setIntervalDays(int intervalDays) {
		if (intervalDays <= 0)
			throw new IllegalArgumentException("error: setInterval() value <= 0");
		this.intervalDays = intervalDays;
		// Length of the range in milliseconds; the end time is inclusive, hence minus one
		intervalMillis = (this.intervalDays * 24 * 3600 * 1000L) - 1;
	}

	public TimeRange getRange() {
		return range;
	}
}

/*
 * Mutable start and end pair; the constructor does not check their order.
 */
package com.quavofen.ndconnect.util;

/**
 * Represents a time range
 *
 */
public class TimeRange {
	public long start;
	public long end;

	public TimeRange(long start, long end) {
		this.start = start;
		this.end = end;
	}
}

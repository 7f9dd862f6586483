/*
 * Passes every touch on the date grid to the swipe GestureDetector and returns the detector's
 * result. A false result leaves the grid to handle the same event, so taps and item clicks keep
 * working alongside swipe detection.
 */
package com.quavofen.ndconnect.datepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class CalendarTouchListener implements View.OnTouchListener {

	final NxCalendarView calendarView;

	private final GestureDetector gestureDetector;

	CalendarTouchListener(NxCalendarView calendarView, GestureDetector gestureDetector) {
		this.calendarView = calendarView;
		this.gestureDetector = gestureDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

}

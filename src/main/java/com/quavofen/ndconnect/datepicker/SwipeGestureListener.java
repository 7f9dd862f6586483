/*
 * Turns horizontal flings on the date grid into week changes. A fling counts only if it moves
 * further than the touch slop and faster than the minimum fling velocity, both taken from
 * ViewConfiguration and scaled for the screen.
 */
package com.quavofen.ndconnect.datepicker;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

	final NxCalendarView calendarView;

	private final int touchSlop;
	private final int minFlingVelocity;

	public SwipeGestureListener(NxCalendarView calendarView, Context context) {
		this.calendarView = calendarView;
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		
		// e1 is where the fling started and e2 where it ended, so a positive e1 minus e2 is a
		// leftward move, which shows the newer week. For example, if touchSlop were 16, a fling
		// from x 300 to x 100 moves 200 and qualifies.
		if (e1.getX() - e2.getX() > touchSlop && Math.abs(velocityX) > minFlingVelocity) {
			// Slide right to left
			calendarView.showNextWeek();	
		} else if (e2.getX() - e1.getX() > touchSlop && Math.abs(velocityX) > minFlingVelocity) {
			// Slide left to right
			calendarView.showPreviousWeek();	
		}
		
		// Returning false leaves the fling unconsumed in both cases.
		return false;
	}
	
}

/*
 * Forwards a click on the next arrow to showNextWeek, which moves to the newer week and ignores
 * the click when there is none.
 */
package com.quavofen.ndconnect.datepicker;

import android.view.View;

class NextClickListener implements View.OnClickListener {

	final NxCalendarView calendarView;

	NextClickListener(NxCalendarView calendarView) {
		this.calendarView = calendarView;
	}

	@Override
	public void onClick(View v) {

		calendarView.showNextWeek();
	}

}

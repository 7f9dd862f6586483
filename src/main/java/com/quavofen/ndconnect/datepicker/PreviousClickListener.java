/*
 * Forwards a click on the previous arrow to showPreviousWeek, which moves to the older week and
 * ignores the click when no older day remains.
 */
package com.quavofen.ndconnect.datepicker;

import android.view.View;

class PreviousClickListener implements View.OnClickListener {

	final NxCalendarView calendarView;

	PreviousClickListener(NxCalendarView calendarView) {
		this.calendarView = calendarView;
	}

	@Override
	public void onClick(View v) {

		calendarView.showPreviousWeek();
	}

}

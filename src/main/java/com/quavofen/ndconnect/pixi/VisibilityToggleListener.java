/*
 * Toggles the calendar on click: a visible dateSelectorLayout is hidden through
 * setCalendarVisible, and one in any other state is shown.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class VisibilityToggleListener implements View.OnClickListener {

    final EventListFragment fragment;


    VisibilityToggleListener(final EventListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        boolean isCalendar = fragment.dateSelectorLayout.getVisibility() == View.VISIBLE;
        fragment.setCalendarVisible(!isCalendar);
    }
}

/*
 * Switches the events fragment's date panel between shown and hidden on each click.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

/**
 * Toggles the date panel when it is tapped.
 */
class DatePanelToggleListener implements View.OnClickListener{
    final ThermoEventsFragment fragment;

    DatePanelToggleListener(ThermoEventsFragment thermoEventsFragment){
        fragment = thermoEventsFragment;
    }

    @Override
    public void onClick(View v) {
        // Any state other than VISIBLE, such as GONE or INVISIBLE, counts as hidden, so the click
        // shows the panel.
        boolean show = View.VISIBLE == fragment.datePanel.getVisibility() ? false : true;
        fragment.setDatePanelVisible(show);
    }
}

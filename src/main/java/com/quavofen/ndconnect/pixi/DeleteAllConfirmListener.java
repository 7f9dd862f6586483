/*
 * Handles the delete-all confirmation dialog. The positive choice starts a background
 * DeleteAllEventsTask for the fragment, and the negative choice leaves everything as it is.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DeleteAllConfirmListener implements DualChoiceListener{
    final ThermoEventsFragment fragment;

    DeleteAllConfirmListener(ThermoEventsFragment thermoEventsFragment) {
        super();
        fragment = thermoEventsFragment;
    }

    @Override
    public void onPositive() {
        DeleteAllEventsTask task = new DeleteAllEventsTask(fragment);
        task.execute();
    }

    @Override
    public void onNegative() {

    }
}

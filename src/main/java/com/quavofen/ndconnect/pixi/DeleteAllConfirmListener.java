package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.DualChoiceListener;

/**
 * Starts the delete-all task on the positive answer. A negative answer leaves everything
 * unchanged.
 */
class DeleteAllConfirmListener implements DualChoiceListener{
    final ThermoEventsFragment fragment;

    DeleteAllConfirmListener(ThermoEventsFragment eventListFragment2) {
        super();
        fragment = eventListFragment2;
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

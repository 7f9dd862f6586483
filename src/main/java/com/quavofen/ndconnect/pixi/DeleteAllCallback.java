/*
 * Answers a two-choice confirmation: the positive choice starts a new ClearAllRecordingsTask for
 * the fragment, and the negative choice does nothing.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.util.DualChoiceListener;

class DeleteAllCallback implements DualChoiceListener {

    final EventListFragment fragment;


    DeleteAllCallback(final EventListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPositive() {
        new ClearAllRecordingsTask(fragment).execute();
    }

    @Override
    public void onNegative() {
        // Do nothing
    }
}

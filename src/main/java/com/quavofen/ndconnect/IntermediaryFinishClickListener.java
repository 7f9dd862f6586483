/*
 * Holds one IntermediaryActivity and is attached to the action bar's back image. Finishing without
 * setResult gives the caller RESULT_CANCELED.
 */
package com.quavofen.ndconnect;

import android.view.View;

/**
 * Closes the intermediary activity on any click of the view it is attached to.
 */
class IntermediaryFinishClickListener implements View.OnClickListener {
	final IntermediaryActivity activity;

    IntermediaryFinishClickListener(final IntermediaryActivity activity) {
        super(
        );

        this.activity = activity;
    }

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}

/*
 * Closes the pixi chooser activity when the back control is tapped.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PixiBackClickListener implements View.OnClickListener {

	final ChoosePixiActivity activity;

	PixiBackClickListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}

/*
 * Closes the pixi chooser activity when the close control is tapped.
 */
package com.quavofen.ndconnect;

import android.view.View;

class PixiCloseClickListener implements View.OnClickListener {

	final ChoosePixiActivity activity;

	PixiCloseClickListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}

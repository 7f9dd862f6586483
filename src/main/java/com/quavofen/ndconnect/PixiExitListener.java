/*
 * On confirmation, closes the pixi chooser activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class PixiExitListener implements ConfirmListener {

	final ChoosePixiActivity activity;

	PixiExitListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.finish();
	}

}

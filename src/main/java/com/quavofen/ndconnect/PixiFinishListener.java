/*
 * On confirmation, closes the pixi chooser activity.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.ConfirmListener;

class PixiFinishListener implements ConfirmListener {

	final ChoosePixiActivity activity;

	PixiFinishListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConfirm() {
		activity.finish();
	}

}

/*
 * Next-button handler. When a callback is set, it calls onGuideNext first and then dismisses the
 * dialog; with no callback, the tap is ignored.
 */
package com.quavofen.ndconnect;

import android.view.View;

class SwitchOnGuideNextListener implements View.OnClickListener {
	
/*attributes------------------------------------------------*/
	final SwitchOnGuideDialog fragment;

/*operation-------------------------------------------------*/
	SwitchOnGuideNextListener(SwitchOnGuideDialog f) {
		fragment = f;
	}

	public void onClick(View v) {
		if (fragment.listener != null) {
			fragment.listener.onGuideNext();
			fragment.dismiss();
		}
	}

}

/*
 * Click handler that finishes the smart switch activity it was built with.
 */
package com.quavofen.ndconnect;

import android.view.View;

class SmartSwitchFinishListener implements View.OnClickListener {
	
/*attributes------------------------------------------------*/
	final SmartSwitchActivity activity;

/*operation-------------------------------------------------*/
	SmartSwitchFinishListener(SmartSwitchActivity a) {
		activity = a;
	}

	public void onClick(View v) {
		activity.finish();
	}

}

/*
 * Click handler that finishes the smart meter activity it was built with.
 */
package com.quavofen.ndconnect;

import android.view.View;

class SmartMeterFinishListener implements View.OnClickListener {
	
/*attributes------------------------------------------------*/
	final SmartMeterActivity activity;

/*operation-------------------------------------------------*/
	SmartMeterFinishListener(SmartMeterActivity a) {
		activity = a;
	}

	public void onClick(View v) {
		activity.finish();
	}

}

/*
 * Finishes the unreachable BLE activity when its dialog is cancelled, for example by Back or by a
 * touch outside the dialog.
 */
package com.quavofen.ndconnect;

import android.content.DialogInterface;

class UnreachableBleCancelListener implements DialogInterface.OnCancelListener {
	
/*attributes------------------------------------------------*/
	final UnreachableBleActivity activity;

/*operation-------------------------------------------------*/
	UnreachableBleCancelListener(UnreachableBleActivity a) {
		activity = a;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}
	
};

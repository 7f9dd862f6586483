/*
 * Consumes search key events whose repeat count is zero; all other keys are left to the dialog.
 */
package com.quavofen.ndconnect.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyBlocker implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
			return true;
		else
			return false;
	}
}

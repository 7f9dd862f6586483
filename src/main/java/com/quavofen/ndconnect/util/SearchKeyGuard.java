/*
 * Same check as SearchKeyBlocker: search key events with repeat count zero are consumed, and
 * others are returned unhandled.
 */
package com.quavofen.ndconnect.util;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyGuard implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
			return true;
		else
			return false;
	}
}

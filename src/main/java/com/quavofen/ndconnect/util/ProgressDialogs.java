/*
 * Builds preset progress dialogs: a spinner, optionally cancelable, that reports cancellation
 * through a CancelCallback, and a non-cancelable horizontal bar; both swallow the search key.
 */
package com.quavofen.ndconnect.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

public class ProgressDialogs {
	public static ProgressDialog createProgressDialog(Context context, String title, String message,
			boolean cancelable, final CancelCallback callback) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		// The adapter calls callback directly, so callback must be non-null whenever the dialog
		// can be canceled.
		dialog.setOnCancelListener(new CancelListenerAdapter(callback));
		dialog.setOnKeyListener(new SearchKeyBlocker());
		return dialog;
	}
	
	/**
	 * Create a progress dialog that shows horizontal progress bar
	 */
	public static ProgressDialog createHorizontalProgressDialog(Context context,
			String title, String message) {
		// The percent text stays visible while the number text is hidden.
		HorizontalProgressDialog dialog = new HorizontalProgressDialog(context, View.VISIBLE, View.INVISIBLE);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new SearchKeyGuard());
		
		return dialog;
	}
	
	
}

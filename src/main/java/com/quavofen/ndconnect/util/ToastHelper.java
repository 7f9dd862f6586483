package com.quavofen.ndconnect.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
	/** Shared toast, so that a new message replaces the one being shown. */
	private static Toast toast = null;
	/**
	 * Shows the message in the shared toast.
	 * 
	 * @param context The context used to create the toast the first time
	 * @param message The text to show
	 */
	public static void showToast(Context context, String message) {
		// Created once with the first context; later contexts are ignored.
		if (toast == null)
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		toast.setText(message);
		toast.show();
	}
}

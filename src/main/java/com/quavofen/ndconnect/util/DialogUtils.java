/*
 * Builds and shows each AlertDialog in one chain and returns nothing, so a caller cannot keep or
 * close the dialog; only a button press closes it. The one-button form calls
 * ConfirmListener.onConfirm after OK, and the two-button form calls onPositive or onNegative of a
 * DualChoiceListener. The many show methods only pick one of these two forms. A null listener is
 * allowed, and the button then only dismisses the dialog.
 */
package com.quavofen.ndconnect.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Message dialogs: a one-button message (OK calls back the ConfirmListener, if any) and a
 * two-button choice (calls back the DualChoiceListener). Callers finish pages or set results
 * from the callbacks, so the dialogs are not cancelable.
 */
public class DialogUtils {

	/**
	 * Because the dialog is not cancelable, back presses and outside touches do nothing, and OK is
	 * the only way the user can close it.
	 */
	public static void showDialog(Context context, String title, String message, final ConfirmListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing before the callback lets the listener finish the activity or
						// open another dialog without this one still showing.
						dialog.dismiss();
						if (listener != null) {
							listener.onConfirm();
						}
					}
				})
				.show();
	}

	/**
	 * The button labels are plain strings from the caller, unlike the fixed android.R.string.ok of
	 * the one-button form.
	 */
	public static void showDialog(Context context, String title, String message, String positiveText,
			String negativeText, final DualChoiceListener listener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onPositive();
						}
					}
				})
				.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onNegative();
						}
					}
				})
				.show();
	}

	/**
	 * showMessage, showMessageDialog, showAlertDialog, showAlert and showResultDialog are
	 * identical pass-throughs to the one-button showDialog.
	 */
	public static void showMessage(Context context, String title, String message, ConfirmListener listener) {
		showDialog(context, title, message, listener);
	}

	public static void showMessageDialog(Context context, String title, String message, ConfirmListener listener) {
		showDialog(context, title, message, listener);
	}

	public static void showAlertDialog(Context context, String title, String message, ConfirmListener listener) {
		showDialog(context, title, message, listener);
	}

	public static void showAlert(Context context, String title, String message, ConfirmListener listener) {
		showDialog(context, title, message, listener);
	}

	public static void showResultDialog(Context context, String title, String message, ConfirmListener listener) {
		showDialog(context, title, message, listener);
	}

	/**
	 * showChoiceDialog, showConfirm, showConfirmDialog and showDualChoiceDialog are identical
	 * pass-throughs to the two-button showDialog.
	 */
	public static void showChoiceDialog(Context context, String title, String message, String positiveText,
			String negativeText, DualChoiceListener listener) {
		showDialog(context, title, message, positiveText, negativeText, listener);
	}

	public static void showConfirm(Context context, String title, String message, String positiveText,
			String negativeText, DualChoiceListener listener) {
		showDialog(context, title, message, positiveText, negativeText, listener);
	}

	public static void showConfirmDialog(Context context, String title, String message, String positiveText,
			String negativeText, DualChoiceListener listener) {
		showDialog(context, title, message, positiveText, negativeText, listener);
	}

	public static void showDualChoiceDialog(Context context, String title, String message, String positiveText,
			String negativeText, DualChoiceListener listener) {
		showDialog(context, title, message, positiveText, negativeText, listener);
	}
}

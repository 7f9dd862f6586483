/*
 * A single-method callback with no arguments or result, so a lambda can serve as one.
 */
package com.quavofen.ndconnect.util;

/** Called back when the user presses the button of a one-button DialogUtils dialog. */
public interface ConfirmListener {
	void onConfirm();
}

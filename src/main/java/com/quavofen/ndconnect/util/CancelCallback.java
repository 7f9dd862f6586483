/*
 * Single-method hook run when a dialog is canceled, through CancelListenerAdapter.
 */
package com.quavofen.ndconnect.util;

public interface CancelCallback {
	void onCancel();
}

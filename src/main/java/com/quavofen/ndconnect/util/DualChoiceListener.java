/*
 * Receives which button was pressed in a two-button dialog, after that dialog has been dismissed.
 */
package com.quavofen.ndconnect.util;

/** Called back with the user's choice in a two-button DialogUtils dialog. */
public interface DualChoiceListener {
	void onPositive();

	void onNegative();
}

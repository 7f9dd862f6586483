/*
 * Callback the host activity implements to learn that the device icon on a launcher page was
 * clicked.
 */
package com.quavofen.ndconnect;

public interface LauncherPageFragmentListener
{
	void onIconClicked();
}

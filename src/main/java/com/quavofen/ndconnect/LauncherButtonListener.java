/*
 * Click handler that calls openFirmwareUpdate on the LauncherActivity it holds, whatever view was
 * clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherButtonListener implements View.OnClickListener
{
	final LauncherActivity activity;
	
	LauncherButtonListener(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.openFirmwareUpdate();
	}

}

/*
 * Click handler that forwards every click to the owning fragment's listener through onIconClicked;
 * the fragment sets that listener in onAttach.
 */
package com.quavofen.ndconnect;

import android.view.View;

class LauncherPageClickListener implements View.OnClickListener
{
	final LauncherPageFragment fragment;
	
	LauncherPageClickListener(LauncherPageFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v)
	{
		fragment.listener.onIconClicked();
	}

}

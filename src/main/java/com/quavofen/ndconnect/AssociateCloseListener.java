/*
 * Click handler that closes the AssociateActivity it was built with, by calling finish on it
 * whatever view was clicked.
 */
package com.quavofen.ndconnect;

import android.view.View;

class AssociateCloseListener implements View.OnClickListener
{
	final AssociateActivity activity;
	
	AssociateCloseListener(AssociateActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		activity.finish();
	}

}

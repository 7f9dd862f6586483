/*
 * Click handler that starts the eject service only when the entry at the launcher's currentIndex
 * has role "admin"; any other role gets a permission-denied alert instead.
 */
package com.quavofen.ndconnect;

import android.view.View;

import com.quavofen.ndconnect.util.DialogUtils;

class AdminClickListener implements View.OnClickListener {
	final LauncherActivity activity;
	AdminClickListener(final LauncherActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View View) {
    	if (DeviceManager.associatedList.get(activity.currentIndex).role.equals("admin")) {
    		activity.startEjectService();
    	} else {
    		DialogUtils.showAlert(activity.context, activity.getString(R.string.permission_denied), activity.getString(R.string.not_admin), null);
    	}
	}

}

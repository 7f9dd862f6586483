/*
 * Maps the security spinner position to the activity's security string and shows or hides the
 * password fields to match. Position 0 sets "none" and hides both password inputs, position 1 sets
 * "wep" and position 2 sets "wpapsk", and both of those show them. The no-password label is hidden
 * in all three cases. Any other position changes nothing.
 */
package com.quavofen.ndconnect;

import android.view.View;
import android.widget.AdapterView;

import com.quavofen.ndconnect.util.NdLog;

class SecurityTypeSelectedListener implements AdapterView.OnItemSelectedListener {

	final WifiPasswordActivity activity;
	
	SecurityTypeSelectedListener(WifiPasswordActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		NdLog.logDebug("WifiPasswordActivity", "onItemSelected: " + position);
		
		if (position == 0) {
			activity.security = "none";
			activity.noPasswordLabel.setVisibility(View.GONE);
			activity.passwordInput.setVisibility(View.GONE);
			activity.confirmPasswordInput.setVisibility(View.GONE);
		} else if (position == 1) {
			activity.security = "wep";
			activity.noPasswordLabel.setVisibility(View.GONE);
			activity.passwordInput.setVisibility(View.VISIBLE);
			activity.confirmPasswordInput.setVisibility(View.VISIBLE);
		} else if (position == 2) {
			activity.security = "wpapsk";
			activity.noPasswordLabel.setVisibility(View.GONE);
			activity.passwordInput.setVisibility(View.VISIBLE);
			activity.confirmPasswordInput.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only logged; security and field visibility keep their last values.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		NdLog.logWarn("WifiPasswordActivity", "onNothingSelected()");
	}
}

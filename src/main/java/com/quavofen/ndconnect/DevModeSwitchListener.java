package com.quavofen.ndconnect;

import android.widget.CompoundButton;

class DevModeSwitchListener implements CompoundButton.OnCheckedChangeListener {

	final SettingsMainActivity activity;

	DevModeSwitchListener(SettingsMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		if(isChecked) {
			activity.setDevMode("1");
		} else {
			activity.setDevMode("0");
		}
	}
}

/*
 * Shows the first screen of adding a device and routes to the next screen. The add area and the
 * skip text get listeners built with this activity, and those listeners call the package-private
 * open* methods. The activity stays registered with the default EventBus from onCreate to
 * onDestroy, so a FinishEvent posted anywhere in that time closes it.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.util.NdLog;

public class AddDeviceActivity extends Activity {

	Context context;
	private RelativeLayout addLayout;
	private TextView skipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		context = this;


		addLayout = (RelativeLayout) findViewById(R.id.rl_add);
		// Each listener receives this activity so it can call the open* methods below.
		addLayout.setOnClickListener(new AddDeviceClickListener(this));
		skipView = (TextView) findViewById(R.id.textview_skip);
		skipView.setOnClickListener(new AddDeviceSkipClickListener(this));
		
		// Subscribe
		EventBus.getDefault().register(this);
		
	}

	@Override
	protected void onDestroy() {
		// Unsubscribe
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * EventBus finds this handler by its name and its FinishEvent parameter; it only fires while
	 * registered, that is, between onCreate and onDestroy.
	 */
	public void onEvent(FinishEvent event) {
		NdLog.logDebug("AddDeviceActivity", "finish()");
		finish();
	}
	

	/**
	 * Opens BluetoothSwitchActivity
	 */
	final void openBluetoothSwitch() {
		Intent intent = new Intent(this, BluetoothSwitchActivity.class);
		startActivity(intent);
		// Passing 0 for both animations switches off the transition, so the new screen appears at
		// once.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Opens ChooseDeviceActivity
	 */
	final void openChooseDevice() {
		Intent intent = new Intent(this, ChooseDeviceActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Opens DirectConnectActivity
	 */
	final void openDirectConnect() {
		Intent intent = new Intent(this, DirectConnectActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Replace with LauncherActivity layout view
	 */
	final void openLauncher() {
		Intent intent = new Intent(this, LauncherActivity.class);
		startActivity(intent);
		// Unlike the other open* methods, this one finishes the activity, so Back from the
		// launcher does not return here.
		finish();
	}

}

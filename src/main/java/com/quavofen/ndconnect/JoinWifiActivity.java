/*
 * Reads the storage and password extras once in onCreate, shows the storage name and wires two
 * buttons. Join opens ChooseWifiActivity and leaves this screen on the back stack, while skip
 * brings the launcher to the top and ends the flow.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;

import de.greenrobot.event.EventBus;

/**
 * Shown after a new device is associated: offers to join the device to a Wi-Fi network
 * (ChooseWifiActivity, with the same storage and password extras) or to skip to the launcher.
 */
public class JoinWifiActivity extends Activity {

	StorageClass storage;
	String password;

	private TextView deviceNameView;
	private TextView joinButton;
	private TextView skipButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_join_wifi);

		Bundle extras = getIntent().getExtras();
		// Without extras, both fields stay null. A null storage only skips setting the name, and
		// onJoinClicked then passes the nulls on.
		if (extras != null) {
			storage = extras.getParcelable("storage");
			password = extras.getString("password");
		}

		deviceNameView = (TextView) findViewById(R.id.textview_device_name);
		if (storage != null) {
			deviceNameView.setText(storage.name);
		}
		joinButton = (TextView) findViewById(R.id.textview_join);
		joinButton.setOnClickListener(new JoinWifiFirstClickListener(this));
		skipButton = (TextView) findViewById(R.id.textview_skip);
		skipButton.setOnClickListener(new JoinWifiSecondClickListener(this));
	}

	final void onJoinClicked() {
		Intent intent = new Intent(this, ChooseWifiActivity.class);
		Bundle extras = new Bundle();
		extras.putParcelable("storage", storage);
		extras.putString("password", password);
		intent.putExtras(extras);
		startActivity(intent);
		// This screen is not finished, so Back from the Wi-Fi chooser returns here.
		overridePendingTransition(0, 0);
	}

	final void onSkipClicked() {
		Intent intent = new Intent(this, LauncherActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a running launcher instance and closes the screens
		// above it, instead of creating a second launcher.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// Close the screens of the add-device flow still open below.
		EventBus.getDefault().post(new FinishEvent(""));
		overridePendingTransition(0, 0);
		finish();
	}
}

/*
 * Offers two actions from two text buttons: one opens the system Wi-Fi settings and closes this
 * screen, the other, drawn underlined, shows a guide dialog whose listener is built with this
 * activity.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

public class UnreachableWifiActivity extends Activity {
	private TextView wifiSettingsButton;
	private TextView guideButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unreachable_wifi);

		wifiSettingsButton = (TextView)findViewById(R.id.textview_phone_wifi_settings);
		wifiSettingsButton.setOnClickListener(new WifiRefreshClickListener(this));

		guideButton = (TextView)findViewById(R.id.textview_guide);
		guideButton.setOnClickListener(new WifiNextClickListener(this));
		guideButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * finish() means returning from system settings does not land back on this screen.
	 */
	final void openWifiSettings() {
		Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(i);
		finish();
	}

	/**
	 * Shown through the fragment manager under the tag DIRECT_LINK_GUIDE.
	 */
	final void showDirectLinkGuide() {
		DirectLinkGuideDialog dialog = new DirectLinkGuideDialog();
		dialog.setListener(new WifiToggleListener(this));
		dialog.show(getFragmentManager(), "DIRECT_LINK_GUIDE");
	}
}

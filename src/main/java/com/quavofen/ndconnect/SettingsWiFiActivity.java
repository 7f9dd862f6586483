/*
 * Wi-Fi settings screen that lists scan results reported by a device, using the storage, ip and
 * port extras. Each onResume clears the paused flag and starts FetchVersionTask. The
 * package-visible methods each start one async task: scan, hide-SSID save and status, current
 * Wi-Fi and scan results. updateList redraws the list from scanResults. onPause sets paused and
 * drops every pending message and callback on the handler. Tapping a row opens
 * WifiPasswordActivity with that row's scan result and the same connection extras.
 */
package com.quavofen.ndconnect;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.xmlparser.StaModeGetScanResultXmlParser.StaModeScanResult;

import java.util.ArrayList;
import java.util.List;

public class SettingsWiFiActivity extends ListActivity {

	Context context;
	NetworkClient preferenceStore;

	TextView wifiNameView;
	TextView wifiStatusView;
	Switch hideSsidSwitch;

	private ListView listView;
	private ImageView refreshButton;
	private ImageView backButton;

	private WifiScanResultAdapter adapter;

	/**
	 * Set to true in onPause and back to false in onResume, so it is true only while the screen is
	 * not in the foreground.
	 */
	boolean paused;
	boolean scanning;
	private final int scanInterval = 3000;
	boolean connected;
	StorageClass storage;
	
	String ipAddress, port;

	/**
	 * onListItemClick indexes this list by row position, so its order must match the adapter's
	 * rows.
	 */
	List<StaModeScanResult> scanResults = new ArrayList<StaModeScanResult>();

	/**
	 * The Handler is created while the activity is constructed, so it posts to the thread that
	 * built the activity.
	 */
	Handler handler = new Handler();
	Runnable scanRunnable = new WifiRefreshRunnable(this);

	CompoundButton.OnCheckedChangeListener hideSsidListener = new WifiCheckedChangeListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_wifi);

		context = this;
		preferenceStore = new NetworkClient(context);
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new WifiFinishClickListener(this));

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			storage = (StorageClass) bundle.getParcelable("storage");
			ipAddress = bundle.getString("ip");
			port = bundle.getString("port");
		}
		
		wifiNameView = (TextView) findViewById(R.id.textview_wifi_name);
		wifiStatusView = (TextView) findViewById(R.id.textview_wifi_status);
		hideSsidSwitch = (Switch) findViewById(R.id.switch_hide_ssid);

		refreshButton = (ImageView) findViewById(R.id.imageview_wifi_refresh);
		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
		// The rotation animation is started once in onCreate, not on each resume.
		refreshButton.startAnimation(rotation);

		listView = getListView();
	}

	@Override
	public void onResume() {
		NdLog.logDebug("SettingsWiFiActivity", "onResume()");
		super.onResume();
		paused = false;

		// Runs on every resume, so returning from the password screen reloads the Wi-Fi
		// information.
		loadWifiInfo();
	}

	@Override
	protected void onPause() {
		NdLog.logDebug("SettingsWiFiActivity", "onPause()");
		super.onPause();
		paused = true;
		// A null token removes all callbacks and messages, so nothing posted earlier runs while
		// the screen is paused.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position is used directly as an index into scanResults.
		StaModeScanResult scanResult = scanResults.get(position);

		openPasswordScreen(scanResult);

		super.onListItemClick(l, v, position, id);
	}

	private void openPasswordScreen(StaModeScanResult scanResult) {
		Intent intent = new Intent(this, WifiPasswordActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("storage", storage);
		bundle.putParcelable("wifi", scanResult);
		bundle.putString("ip", ipAddress);
		bundle.putString("port", port);
		intent.putExtras(bundle);
		startActivity(intent);
		// Passing 0 and 0 turns off the enter and exit transition animations.
		overridePendingTransition(0, 0);
	}

	final void updateList() {
		// The first call creates the adapter and attaches it. Later calls only notify it of
		// changes. Fast scroll is turned off around the refresh and ends up enabled afterwards.
		if (adapter != null) {
			listView.setFastScrollEnabled(false);
			adapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			adapter = new WifiScanResultAdapter(this, context, scanResults);
			setListAdapter(adapter);
		}
	}

	private void loadWifiInfo() {
		new FetchVersionTask(this).execute();
	}

	final void startWifiScan() {
		new FetchWifiStateTask(this).execute();
	}

	final void saveHideSsid(String value) {
		new SaveWifiTask(this).execute(value);
	}

	final void updateHideSsid() {
		new WifiStatusTask(this).execute();
	}

	final void loadCurrentWifi() {
		new PingDeviceTask(this).execute();
	}

	final void loadWifiState() {
		new WifiScanResultsTask(this).execute();
	}

}

/*
 * Shows the settings menu for one associated device, chosen by the "index" extra into
 * DeviceManager.associatedList, and opens its sub-pages. onCreate reads the device's uuid, ip and
 * port, wires the rows and then picks one of two setups. A wired or stale device greys out two
 * rows and opens P2P and relay calls through the cloud client. Other devices run SettingsLoadTask.
 * Sub-pages start with request codes 1 to 6, and onActivityResult passes some of their results to
 * the caller or asks the user to re-associate. tryConnect polls every PING_INTERVAL until the
 * cloud client is ready, and the hangup methods cancel those retries and tear down the calls.
 */
package com.quavofen.ndconnect;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.ToastHelper;
import com.quavofen.ndconnect.provider.StorageClass;

public class SettingsMainActivity extends Activity {
	/**
	 * Bundle keys shared with the sub-pages; SettingsPBUActivity reads IP_ADDRESS and PORT through
	 * these same constants.
	 */
	static final String STORAGE = "storage";
	static final String IP_ADDRESS = "ip";
	static final String PORT = "port";
	static final String TARGET = "target";
	
	static private final String TAG = "SettingsMainActivity";
	static private final String DEV = "dev";
	/**
	 * Passed unchanged as the timeout to both the P2P and relay call constructors in
	 * connectToDevice.
	 */
	static private final int TCP_CONNECT_DEFAULT_TIMEOUT = 80;
	/**
	 * Delay in milliseconds between readiness checks in tryConnect. With a reconnect on every
	 * fifth failed check, one reconnect is requested about every 15 seconds while waiting.
	 */
	static private final int PING_INTERVAL = 3000;
	
	Context context;
	/**
	 * Position in DeviceManager.associatedList. It stays 0 when the intent has no extras, so every
	 * lookup then uses the first entry.
	 */
	int index;
	
	NetworkClient settingsHelper;
	private CentralServiceDiscovery lifecycleHelper;
	private CloudClientManager cloudClientManager;
	
	String deviceUuid;
	String ip;
	String port;
	
	/**
	 * Taps left before the dev row unlocks. onResume sets it to 7, or to -1 when already unlocked,
	 * and countDevTap ignores any value of 0 or below.
	 */
	private int devCountdown;
	/**
	 * Failed readiness checks in tryConnect. It is reset on success and by both hangup methods.
	 */
	private int reconnectAttempts = 0;
	
	private SharedPreferences preferences;

	/**
	 * Created along with the activity, so it posts to the UI thread; it holds the delayed
	 * ConnectRunnable retries that the hangup methods clear.
	 */
	private Handler handler = new Handler();
	ProgressDialog progressDialog;
	
	int p2pState;
	int relayState;
	int p2pFailReason;
	int relayFailReason;
	
	private ImageView backButton;
	private ImageView devButton;
	
	private LinearLayout wifiLayout;
	private LinearLayout generalLayout;
	private LinearLayout contactsBackupLayout;
	private LinearLayout photoBackupLayout;
	private LinearLayout devLayout;
	
	private TextView wifiText;
	private TextView generalText;
	
	Switch shareSwitch;
	private DeviceManager storageManager;
	
	CompoundButton.OnCheckedChangeListener shareSwitchListener = new DevModeSwitchListener(this);
	
	/** Tcp Call */
	private TcpProxyOverUdpCall p2pCall;
	private TcpProxyOverTcpRelayCall relayCall;
	
	private TcpProxyOverUdpCallCallback p2pCallback = new MainP2pCallStateCallback(this);
	
	private TcpProxyOverTcpRelayCallCallBack relayCallback = new MainRelayCallStateCallback(this);

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_main);
		
		// Setup param
		context = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		settingsHelper = new NetworkClient(context);
		cloudClientManager = CloudClientManager.getInstance(context);
		lifecycleHelper = CentralServiceDiscovery.getInstance(context);
		storageManager  = DeviceManager.getInstance(context);
		// Fills the shared list when it is empty, because everything below indexes into it.
		if( DeviceManager.associatedList.isEmpty() )
			storageManager.refresh();

		// Setup buttons
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new MainCloseClickListener(this));
		
		devButton = (ImageView) findViewById(R.id.imageview_dev);
		devButton.setOnClickListener(new MainDialogClickListener(this));
		
		// Check bundle extra
		Bundle extras = getIntent().getExtras();
		// Without extras, deviceUuid, ip and port stay null and index stays 0.
		if(extras != null) {
			index = extras.getInt("index");
			// The uuid, ip and port come from the device record of the entry.
			// They are forwarded unchanged to every sub-page.
			deviceUuid =  DeviceManager.associatedList.get(index).device.uuid;
			ip = DeviceManager.associatedList.get(index).device.ip;
			port = String.valueOf(DeviceManager.associatedList.get(index).device.port);
		}
		
		shareSwitch = (Switch) findViewById(R.id.switch_share);
		
		wifiLayout = (LinearLayout) findViewById(R.id.ll_wifi);
		wifiLayout.setOnClickListener(new MainButtonClickListener(this));
		generalLayout = (LinearLayout) findViewById(R.id.ll_general);
		generalLayout.setOnClickListener(new MainButtonClickListenerF(this));
		contactsBackupLayout = (LinearLayout) findViewById(R.id.ll_contacts_backup);
		contactsBackupLayout.setOnClickListener(new MainButtonClickListenerG(this));
		photoBackupLayout = (LinearLayout) findViewById(R.id.ll_photo_backup);
		photoBackupLayout.setOnClickListener(new MainToggleClickListener(this));
		// Backup options are shown only for devices having this flag bit set
		if( (DeviceManager.associatedList.get(index).device.capabilityFlag & 0x10000L) != 0L ) {
			contactsBackupLayout.setVisibility(View.VISIBLE);
			photoBackupLayout.setVisibility(View.VISIBLE);
		}
		else {
			contactsBackupLayout.setVisibility(View.GONE);
			photoBackupLayout.setVisibility(View.GONE);
		}
		
		devLayout = (LinearLayout) findViewById(R.id.ll_dev);
		devLayout.setOnClickListener(new MainSetupClickListener(this));

		// Create progress dialog
		progressDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.connecting), true, new MainFinishCallback(this));

		// With no network the page stays open without loading or connecting, and only a toast is
		// shown.
		if (ConnectivityUtil.isConnected(context)) {
			// Wired or stale devices cannot use the Wi-Fi and general pages, so those rows are
			// disabled and greyed, and a cloud call is opened instead of the load task.
			if (!DeviceManager.associatedList.get(index).device.isWireless() || DeviceManager.associatedList.get(index).device.isStale()) {
				wifiLayout.setEnabled(false);
				wifiText = (TextView) findViewById(R.id.textview_wifi);
				wifiText.setTextColor(getResources().getColor(R.color.disabled_settings_item_text));
				generalLayout.setEnabled(false);
				generalText = (TextView) findViewById(R.id.textview_general);
				generalText.setTextColor(getResources().getColor(R.color.disabled_settings_item_text));
				connectToDevice();
			} else {
				if (DeviceUtil.isHostDevice()) {
					// The process is bound to Wi-Fi only on a host device, and this happens before
					// the load task opens its connection.
					ConnectivityUtil.bindProcessToWifi(context);
				}
				startConnection();
			}
		} else {
			ToastHelper.showToast(context, getString(R.string.no_network));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes match the open methods: 1 password, 2 Wi-Fi, 3 general, 4 contacts backup,
		// 5 photo backup, 6 dev. The listed result codes are passed up with setResult and close
		// this page, while -100 from any page shows the re-associate dialog.
		switch(requestCode) {
		case 1:
			if(resultCode == 94) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		case 2:
			if(resultCode == 95) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == 93) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		case 3:
			if(resultCode == 96) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == 94) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == 97) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == 98) {
				setResult(resultCode);
				finish();
			}
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		case 4:
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		case 5:
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		case 6:
			if(resultCode == -100) {
				showPermissionDenied();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		// Discovery starts here and stops in onPause in reverse order, so it runs only while the
		// page is in front.
		lifecycleHelper.startDiscovery();
		lifecycleHelper.register();
		
		// The unlock is stored in preferences, so once it is set the row shows on every later
		// visit without tapping.
		if (preferences.getBoolean(DEV, false)) {
			devCountdown = -1;
			devLayout.setVisibility(View.VISIBLE);
		} else {
			devCountdown = 7;
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		lifecycleHelper.unregister();
		lifecycleHelper.stopDiscovery();
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Both calls are torn down and pending retries are removed, so no ConnectRunnable fires
		// after the activity is gone.
		hangupP2P();
		hangupRelay();
		
		super.onDestroy();
	}
	
	/**
	 * This method is to start task for retrieving network information
	 */
	final void startConnection() {
		SettingsLoadTask loadTask = new SettingsLoadTask(this);
		loadTask.execute();
	}
	
	/**
	 * This method is to start the save task for the given job
	 * 
	 */
	final void startStorageTask(String jobName) {
		SettingsSaveTask storageTask = new SettingsSaveTask(this);
		storageTask.execute(jobName);
	}

	/**
	 * This method is to handle the tap from dev button
	 */
	final void countDevTap() {
		// Trace from 7: taps one and two count down to 6 and 5 silently, taps three to six show 4,
		// 3, 2 and 1, and tap seven reaches 0, saves the flag and shows the row. Later taps do
		// nothing because 0 fails the check.
		if (devCountdown > 0) {
			devCountdown--;
			
			if (devCountdown == 0) {
				preferences.edit().putBoolean(DEV, true).apply();
				ToastHelper.showToast(context, getString(R.string.show_dev_on));
				devLayout.setVisibility(View.VISIBLE);
			} else if (devCountdown > 0 && devCountdown < 5) {
				ToastHelper.showToast(context, String.format(getString(R.string.show_dev_countdown), devCountdown));
			}
		}
	}
	
	/**
	 * This method is to open wifi settings page
	 */
	final void openWiFiSettings() {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsWiFiActivity.class);
	    Bundle bundle = new Bundle();
	    // The Wi-Fi, general, password and dev pages get the device record itself; the backup
	    // pages below get only the index.
	    bundle.putParcelable(STORAGE, DeviceManager.associatedList.get(index).device);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
		startActivityForResult(intent, 2);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to open general settings page
	 */
	final void openGeneralSettings() {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsGeneralActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putParcelable(STORAGE, DeviceManager.associatedList.get(index).device);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
		startActivityForResult(intent, 3);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to open password settings page
	 */
	final void openPasswordSettings(String name) {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsPasswordActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putParcelable(STORAGE, DeviceManager.associatedList.get(index).device);
	    // TARGET carries the caller-supplied name, so the password page knows which entry to
	    // change; its results come back under request code 1.
	    bundle.putString(TARGET, name);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
		startActivityForResult(intent, 1);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to open contacts backup settings page
	 */
	final void openCBUSettings() {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsCBUActivity.class);
	    Bundle bundle = new Bundle();
	    // The backup pages look the index up in DeviceManager.associatedList themselves, so the
	    // list order must still match when they read it.
	    bundle.putInt("index", index);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
		startActivityForResult(intent, 4);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to open photo backup settings page
	 */
	final void openPBUSettings() {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsPBUActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putInt("index", index);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
		startActivityForResult(intent, 5);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * This method is to open dev settings page
	 */
	final void openDevSettings() {
		Intent intent = new Intent(SettingsMainActivity.this, SettingsDevActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putParcelable(STORAGE, DeviceManager.associatedList.get(index).device);
	    bundle.putString(IP_ADDRESS, ip);
	    bundle.putString(PORT, port);
	    intent.putExtras(bundle);
	    startActivityForResult(intent, 6);
	    overridePendingTransition(0, 0);
	}

	/** Connect to device. */

	private void connectToDevice() {
		// The dialog stays up while tryConnect waits and retries, and it closes through
		// MainFinishCallback.
		progressDialog.show();

		tryConnect(index, p2pCallback, relayCallback, TCP_CONNECT_DEFAULT_TIMEOUT);
	}
	
	/**
	 * A null callback skips that call type, so a caller can open just P2P or just relay. Both
	 * calls use the same uuid and authToken from the entry at index.
	 */
	final void tryConnect(int index, final TcpProxyOverUdpCallCallback p2pCallback,
			final TcpProxyOverTcpRelayCallCallBack relayCallback, final int timeout) {
		// State 4 means the cloud client is registered
		if (cloudClientManager.getState() != 4) {
			// Trace: checks 1 to 4 only reschedule; check 5 (5 % 5 == 0) also calls
			// reconnectCloudClient, then checks 10, 15 and so on.
			reconnectAttempts++;
			// Reconnect every 5 check times
			if ((reconnectAttempts % 5) == 0) {
				NdLog.logInfo(TAG, "Try to reconnect LinkNextCloudClient...");
				cloudClientManager.reconnectCloudClient();
			}
			NdLog.logWarn(TAG, "LinkNextCloudClient is not yet registered! Waiting...");
			// The retry carries the same arguments, and the return prevents any call while the
			// client is not registered.
			handler.postDelayed(new ConnectRunnable(this, index, p2pCallback, relayCallback, timeout), PING_INTERVAL);
			return;
		}
		NdLog.logInfo(TAG, "LinkNextCloudClient is registered.");
		// Clearing the counter makes a later wait start its five-check cycle from zero.
		reconnectAttempts = 0;
		
		if(p2pCallback != null) {
			NdLog.logInfo(TAG, "Calling P2P: " + DeviceManager.associatedList.get(index).device.uuid);
			// Each attempt builds a new call object on the current cloud client and keeps it in
			// p2pCall so hangupP2P can destroy it.
			p2pCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), timeout);
			p2pCall.setCallback(p2pCallback);
			p2pCall.call(DeviceManager.associatedList.get(index).device.uuid, DeviceManager.associatedList.get(index).authToken);
		}
		if(relayCallback != null) {
			NdLog.logInfo(TAG, "Calling Relay: " + DeviceManager.associatedList.get(index).device.uuid);
			relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), timeout);
			relayCall.setCallback(relayCallback);
			relayCall.call(DeviceManager.associatedList.get(index).device.uuid, DeviceManager.associatedList.get(index).authToken);
		}
	}
	
	/**
	 * End p2p call.
	 */
	final void hangupP2P() {
		reconnectAttempts = 0;
		// A null token removes every pending post on this handler, so hanging up either call also
		// cancels a retry waiting for both.
		handler.removeCallbacksAndMessages(null);
		if(p2pCall != null) {
			NdLog.logInfo(TAG, "hangupP2P()");
			MainP2pCallDestroyTask task = new MainP2pCallDestroyTask(this);
			// Teardown runs on the thread pool rather than the UI thread or the serial AsyncTask
			// queue. Clearing the field right away makes a second hangup a no-op.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
			p2pCall = null;
		}
	}

	/**
	 * End relay call.
	 */
	public void hangupRelay() {
		reconnectAttempts = 0;
		handler.removeCallbacksAndMessages(null);
		if(relayCall != null) {
			NdLog.logInfo(TAG, "hangupRelay()");
			MainRelayCallDestroyTask task = new MainRelayCallDestroyTask(this);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}	
	/** Ask the user to re-associate after a permission denied result. */

	public void showPermissionDenied() {
		// Both branches ask the same yes/no question with different wording and callbacks, chosen
		// by whether the device reports mode zero.
		if(DeviceManager.associatedList.get(index).device.isModeZero()) {
			NdLog.logDebug(TAG, "Permission denied (Not yet configured)");
			DialogUtils.showChoiceDialog(context, getString(R.string.permission_denied), getString(R.string.re_associate_a_reset_device), 
											getString(R.string.yes), getString(R.string.no), new MainPermissionCallback(this));
		} else {
			NdLog.logDebug(TAG, "Permission denied (Configured)");
			String managePermissionDenied = getString(R.string.re_associate);
			DialogUtils.showChoiceDialog(context, getString(R.string.permission_denied), managePermissionDenied, 
											getString(R.string.yes), getString(R.string.no), new MainRetryCallback(this));
		}
	}
	
	/** open Activity for association */

	final void openAssociate( StorageClass newstorageEntry ) {
		// Association replaces this page: it is finished after the new activity starts, and the
		// transition is overridden so neither change animates.
		Intent intent = new Intent(this, AssociateActivity.class);
		Bundle bundle = new Bundle();

		bundle.putParcelable(STORAGE, newstorageEntry);
		intent.putExtras(bundle);

		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

} // SettingsMainActivity class

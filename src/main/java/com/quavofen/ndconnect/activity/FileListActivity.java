/*
 * Drives one browsing session. onCreate reads the index, action and path extras, builds the custom
 * action bar and attaches the browser fragment, and the fragment's callbacks run everything after
 * that. For a device, onLoadStart calls connectDevice, which either browses the LAN address at
 * once or places P2P and relay calls whose listener objects get this activity. startSession,
 * openRemote and onCallEnded are the methods for a tunnel that comes up, moves or fails. Calls
 * wait for the cloud client through handler retries, and releaseSession and closeConnection both
 * hang up and cancel those retries. Transfers are staged in TransferMachine's static fields before
 * the destination screen opens.
 */
package com.quavofen.ndconnect.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.IntermediaryActivity;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.machine.TransferMachine;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.DualChoiceListener;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts one file browser: the phone's folders (FileListFragment) or a device's storage
 * (NextDriveFragment), for the entry at "index" of DeviceManager.associatedList. A device is
 * reached on the LAN at its address, otherwise through a cloud P2P or relay tunnel to its port 80.
 * Copy, move and rip selections are staged in TransferMachine, the destination is chosen in
 * IntermediaryActivity and PasteActivity, and the result starts the staged job in the fragment.
 */
public class FileListActivity extends Activity implements StateListener,
		OnItemsLoadedListener, LoadCallback {

	/** Request code of the destination picker; the action (1 copy, 2 move, 5 rip) is kept. */
	private static final int REQUEST_DESTINATION = 100;

	/**
	 * Index into DeviceManager.associatedList taken from the "index" extra; a missing extra gives
	 * 0, the first entry.
	 */
	int deviceIndex;
	/**
	 * Taken from the "action" extra, 0 when absent.
	 */
	int requestAction;
	/** 0 the phone, 1 a device. */
	int providerType;
	StorageBrowserFragment fragment;

	/** State of the P2P call (5 in call) and of the relay call (3 in call). */
	int callState;
	int lastState;
	/**
	 * The address loadRemoteFiles hands to the fragment: the device's LAN address, or the relay
	 * values copied in by startSession.
	 */
	String host;
	String port;
	/**
	 * startSession copies these two into host and port before loading.
	 */
	String relayHost;
	String relayPort;
	/**
	 * During a tunnel attempt both dialog fields point at the same dialog object.
	 */
	ProgressDialog progressDialog;
	ProgressDialog callProgressDialog;
	int errorCode;
	/**
	 * The reason shown in the failure dialog of onCallEnded, together with the device name.
	 */
	int callFailReason;

	SharedPreferences preferences;
	TextView titleView;
	Context dialogContext;
	DualChoiceListener backListener;
	/**
	 * Rebuilt on every showMenu; each map holds the string resource id under "id" and its text
	 * under "title".
	 */
	List<HashMap<String, ?>> popupItems = new ArrayList<HashMap<String, ?>>();

	/**
	 * The associated device at deviceIndex, fixed in onCreate and used for the title, the menu and
	 * the connection.
	 */
	private StorageClass device;
	/**
	 * The action of the last chooseDestination, read back when the destination screen returns.
	 */
	private int pendingAction;
	/**
	 * Non-null while a P2P call exists; connectProxy only places a call when this is null, so a
	 * retry never places a second one.
	 */
	private TcpProxyOverUdpCall udpCall;
	/**
	 * Same rule as the P2P call: connectProxy skips the relay when one is already held.
	 */
	private TcpProxyOverTcpRelayCall relayCall;
	/**
	 * Counts the tries made while the cloud client was not registered; connectProxy resets it once
	 * the client is ready.
	 */
	private int retryCount = 0;
	/**
	 * Created with the activity on the main thread, so the retries posted to it run there;
	 * releaseSession and closeConnection clear all its posts.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogContext = this;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Missing extras become an empty Bundle, so the lookups below give 0 and null instead of
		// throwing.
		Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		deviceIndex = extras.getInt("index");
		requestAction = extras.getInt("action");
		device = DeviceManager.associatedList.get(deviceIndex).device;
		// A phone entry gets the local file browser; any other device is browsed over the network.
		providerType = device.isPhone() ? 0 : 1;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.custom_actionbar2);
		View bar = actionBar.getCustomView();
		bar.findViewById(R.id.imageview_back).setOnClickListener(new BackButtonListener(this));
		titleView = (TextView) bar.findViewById(R.id.textview_title);
		titleView.setText(device.name);
		View menuButton = bar.findViewById(R.id.imageview_menu);
		if (isEmbedded()) {
			// The destination picker has its own paste and cancel actions.
			menuButton.setVisibility(View.GONE);
		} else {
			menuButton.setOnClickListener(new MenuClickListener(this));
		}

		// The fragment is retained, so after a recreation the existing one is used again.
		fragment = (StorageBrowserFragment) getFragmentManager().findFragmentByTag("browser");
		if (fragment == null) {
			Bundle arguments = new Bundle();
			// The explorer mode and start path go to the fragment unchanged; a missing mode
			// arrives as 0.
			arguments.putInt("fileExplorerMode", extras.getInt("fileExplorerMode"));
			arguments.putString("path", extras.getString("path"));
			fragment = providerType == 0 ? new FileListFragment() : new NextDriveFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment, "browser").commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Both calls are hung up, and each hang-up also clears pending handler retries, so no
		// retry reaches a destroyed activity.
		releaseSession();
		closeConnection();
		super.onDestroy();
	}

	/** True while this screen picks a destination: it then shows no menus and no swipe actions. */
	protected boolean isEmbedded() {
		// A subclass that overrides isPasteEnabled to return true becomes embedded, which hides
		// the menu button in onCreate.
		return isPasteEnabled();
	}

	protected boolean isPasteEnabled() {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps up one folder; the fragment finishes the screen at the top.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fragment.clearSelection();
			// Returning true consumes the key, so the activity never finishes directly from here.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* ---------- the popup menu of the action bar ---------- */

	void showMenu(View anchor) {
		// The list is rebuilt on each opening, so the eject item always matches the current
		// device: a phone never gets it, and a device only when canEject is true.
		popupItems.clear();
		addPopupItem(R.string.new_folder);
		addPopupItem(R.string.view_mode);
		addPopupItem(R.string.sort_name_asc);
		addPopupItem(R.string.sort_name_desc);
		addPopupItem(R.string.sort_date_asc);
		addPopupItem(R.string.sort_date_desc);
		if (providerType == 1 && device.canEject()) {
			addPopupItem(R.string.eject);
		}
		ListPopupWindow window = new ListPopupWindow(this);
		window.setAdapter(new SimpleAdapter(this, popupItems, android.R.layout.simple_list_item_1,
				new String[] {"title"}, new int[] {android.R.id.text1}));
		window.setAnchorView(anchor);
		window.setModal(true);
		window.setOnItemClickListener(new PopupItemClickListener(this, window));
		window.show();
	}

	private void addPopupItem(int id) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		// The "id" value is the same string resource id that onPopupItemSelected compares against.
		item.put("id", id);
		item.put("title", getString(id));
		popupItems.add(item);
	}

	void onPopupItemSelected(int id) {
		if (id == R.string.new_folder) {
			fragment.showNewFolderDialog();
		} else if (id == R.string.view_mode) {
			fragment.cycleViewMode();
		} else if (id == R.string.sort_name_asc) {
			// The four sort entries map to sort modes 0 to 3: name ascending, name descending,
			// date ascending, date descending.
			fragment.setSortMode(0);
		} else if (id == R.string.sort_name_desc) {
			fragment.setSortMode(1);
		} else if (id == R.string.sort_date_asc) {
			fragment.setSortMode(2);
		} else if (id == R.string.sort_date_desc) {
			fragment.setSortMode(3);
		} else if (id == R.string.eject) {
			fragment.restoreSelection();
		}
	}

	/* ---------- connection to a device ---------- */

	/** Loads the device's storage at its LAN address, or opens a cloud tunnel to it. */
	void connectDevice(StorageClass target) {
		// A device reachable on the LAN is loaded at once with no dialog, and its port number is
		// turned into text for the fragment.
		if (target.isLocalReachable()) {
			host = target.ip;
			port = String.valueOf(target.port);
			loadRemoteFiles();
		} else {
			progressDialog = ProgressDialogs.createProgressDialog(dialogContext, "",
					getString(R.string.connecting), true, new SessionEndListener(this));
			// Both fields refer to this one dialog, so dismissing either one dismisses it.
			callProgressDialog = progressDialog;
			progressDialog.show();
			// Both the P2P and the relay listener are passed, so both calls are placed and the
			// device's port 80 is tunnelled over each.
			connectProxy(deviceIndex, new TcpCallStateListener(this), new RelayCallCallback(this), 80);
		}
	}

	/**
	 * Calls the device through the cloud client, P2P and relay together; the first in call wins.
	 * While the client is not registered the call is tried again every 3 s, reconnecting the
	 * client every 5th try.
	 */
	void connectProxy(int index, TcpProxyOverUdpCallCallback udpCallback,
			TcpProxyOverTcpRelayCallCallBack relayCallback, int devicePort) {
		CloudClientManager cloudClientManager = CloudClientManager.getInstance(this);
		// Any state other than 4 counts as not registered. Tries 1 to 4 only wait 3000 ms, while
		// try 5 also reconnects the client, as do tries 10 and 15.
		if (cloudClientManager.getState() != 4) {
			retryCount++;
			if (retryCount % 5 == 0) {
				cloudClientManager.reconnectCloudClient();
			}
			NdLog.logWarn("FileListActivity", "LinkNextCloudClient is not yet registered! Waiting...");
			// The same index, callbacks and port are posted in a ProxyConnectTask 3000 ms later.
			handler.postDelayed(new ProxyConnectTask(this, index, udpCallback, relayCallback, devicePort), 3000L);
			return;
		}
		retryCount = 0;
		String uuid = DeviceManager.associatedList.get(index).device.uuid;
		String token = DeviceManager.associatedList.get(index).authToken;
		// A null callback skips that path, and a call already held is kept rather than replaced.
		if (udpCallback != null && udpCall == null) {
			udpCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), devicePort);
			udpCall.setCallback(udpCallback);
			// Both calls use the device's uuid and the authToken stored in its associatedList
			// entry.
			udpCall.call(uuid, token);
		}
		if (relayCallback != null && relayCall == null) {
			relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), devicePort);
			relayCall.setCallback(relayCallback);
			relayCall.call(uuid, token);
		}
	}

	/** The relay tunnel is up: browse through it. */
	void startSession() {
		host = relayHost;
		port = relayPort;
		loadRemoteFiles();
	}

	/**
	 * The fragment is cast to NextDriveFragment, which holds only for a device (providerType 1);
	 * onLoadStart is the only caller of connectDevice in the code shown, and it checks that type.
	 */
	void loadRemoteFiles() {
		((NextDriveFragment) fragment).setConnection(device.uuid, host, port);
	}

	/** Points the browser at a new address without reloading (a tunnel that was set up again). */
	void openRemote(String newHost, String newPort) {
		((NextDriveFragment) fragment).setAddress(newHost, newPort);
	}

	/** The P2P call failed or ended: try the relay alone, or give up when it is gone too. */
	void onCallEnded() {
		// The P2P call is released first. The failure dialog appears only when no relay call is
		// left and the connecting dialog is still up; while the relay is pending, nothing is shown
		// and the relay gets its chance.
		releaseSession();
		if (relayCall == null && progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			DialogUtils.showDialog(dialogContext, getString(R.string.connection_failed_title),
					String.format(getString(R.string.connection_failed_msg), device.name, callFailReason),
					new ActivityFinisher(this));
		}
	}

	/** Hangs up the P2P call. */
	void releaseSession() {
		// Passing null removes every posted callback, including a pending connectProxy retry.
		handler.removeCallbacksAndMessages(null);
		if (udpCall != null) {
			// The hang-up runs on the pool executor, so it neither blocks the main thread nor
			// waits behind tasks on AsyncTask's serial executor.
			new UdpCallDestroyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, udpCall);
			// Cleared at once, so a later connectProxy may place a new P2P call even before the
			// old one is destroyed.
			udpCall = null;
		}
	}

	/** Hangs up the relay call. */
	void closeConnection() {
		handler.removeCallbacksAndMessages(null);
		if (relayCall != null) {
			// Like the P2P hang-up, this runs on the pool executor, and the field is cleared so a
			// new relay call can be placed.
			new RelayCallDestroyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}

	/* ---------- fragment callbacks ---------- */

	@Override
	public void setLoading(boolean loading) {
	}

	@Override
	public void notifyFinished() {
	}

	@Override
	public void onLoadStart() {
		// The phone browser needs no connection, so only a device starts one.
		if (providerType == 1) {
			connectDevice(device);
		}
	}

	@Override
	public void onAccessDenied() {
		// All three error dialogs use CloseListener, so any of these errors ends in the same way.
		DialogUtils.showDialog(dialogContext, getString(R.string.error),
				getString(R.string.permission_denied), new CloseListener(this));
	}

	@Override
	public void onUnauthorized() {
		DialogUtils.showDialog(dialogContext, getString(R.string.error),
				getString(R.string.auth_failed), new CloseListener(this));
	}

	@Override
	public void onEmpty() {
		DialogUtils.showDialog(dialogContext, getString(R.string.error),
				getString(R.string.storage_not_found), new CloseListener(this));
	}

	/** Copy (1) or move (2) of phone files: stage the source and pick a destination. */
	@Override
	public void onItemsLoaded(int action, String dir, List<FileEntry> items) {
		// Phone sources carry no device uid, address, port or partition, so those fields are set
		// to null.
		stageSource(0, null, null, null, dir, items, null);
		chooseDestination(action);
	}

	/** Copy (1), move (2) or rip (5) of device files: stage the source and pick a destination. */
	@Override
	public void onFilesLoaded(int action, String uid, String ip, String devicePort, String dir,
			List<FileEntry> entries, String partition) {
		stageSource(1, uid, ip, devicePort, dir, entries, partition);
		chooseDestination(action);
	}

	private void stageSource(int type, String uid, String ip, String devicePort, String dir,
			List<FileEntry> entries, String partition) {
		// These are static and shared with the destination screens; each new staging overwrites
		// the previous one in full.
		TransferMachine.sourceType = type;
		TransferMachine.sourceUid = uid;
		TransferMachine.sourceIp = ip;
		TransferMachine.sourcePort = devicePort;
		TransferMachine.sourceDir = dir;
		TransferMachine.sourceFiles = entries;
		TransferMachine.sourcePartition = partition;
	}

	private void chooseDestination(int action) {
		pendingAction = action;
		Intent intent = new Intent(this, IntermediaryActivity.class);
		intent.putExtra("action", action);
		// The request code marks this result, and onActivityResult ignores results with any other
		// code.
		startActivityForResult(intent, REQUEST_DESTINATION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the destination screen, or any other request, leaves the staged transfer
		// unused.
		if (requestCode != REQUEST_DESTINATION || resultCode != RESULT_OK) {
			return;
		}
		// The destination is in TransferMachine's dest fields now.
		if (pendingAction == 1) {
			fragment.cancelSearch();
		} else if (pendingAction == 2) {
			fragment.onFileSystemChanged();
		} else if (pendingAction == 5 && data != null) {
			// The rip bit rate comes from the result extra "bitRate", with 128 used when it is
			// absent; a rip with no result data does nothing.
			fragment.setSearchState(data.getIntExtra("bitRate", 128));
		}
	}
}

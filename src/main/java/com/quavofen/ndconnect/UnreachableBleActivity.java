/*
 * Finds the stored device over Bluetooth LE and decides what the user does next. Each found
 * device's identifier characteristic is read and compared with storage.uuid. On a match, a
 * device-info characteristic is read and parsed into a new StorageClass. Its mode then selects
 * either a re-associate yes/no prompt or an admin-password form. Reads arrive as packets whose
 * first byte's high bit means more follow, so the same characteristic is read again and payloads
 * are appended to receivedData until a final packet. onCreate binds the service, onResume
 * registers the GATT receiver and posts the scan runnable, onPause closes the connection, stops
 * scanning and unregisters, and onDestroy unbinds. The scan callback, receiver and service
 * connection are built with this activity and work on its devices, currentDeviceIndex and
 * receivedData fields.
 */
package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public class UnreachableBleActivity extends Activity {
	private final int searchTimeout = 1 * 1000;

	/**
	 * Buffer for the value being read across several packets; set to "" before the device-info
	 * read begins.
	 */
	String receivedData;
	/**
	 * Index into devices of the device currently being probed; its entry's state is set to 3 after
	 * a uuid mismatch or a successful info parse.
	 */
	int currentDeviceIndex;
	/**
	 * Set only when startLeScan was actually called, so startScan will not start a second scan on
	 * top of a running one.
	 */
	boolean scanning;
	/**
	 * True between onPause and onResume; startScan checks it so a scan posted or retried late does
	 * not start while the activity is in the background.
	 */
	boolean paused;
	ArrayList<BleCallbackHandler> devices = new ArrayList<BleCallbackHandler>();
	Handler handler = new Handler();
	String password;
	Context context;
	StorageClass storage;
	BluetoothLeService bleService;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Posted to the handler in onResume to begin the search.
	 */
	private Runnable scanRunnable = new UnreachableBleRetryTask(this);
	private AlertDialog connectingDialog;

	// ui
	private TextView adminPasswordLabel;
	EditText adminPasswordInput;
	private TextView doneButton;
	private TextView searchingForText;
	private LinearLayout reAssociateLayout;
	private TextView yesButton;
	private TextView noButton;

	private final ServiceConnection serviceConnection = new UnreachableBleServiceConnection(this);

	private final BroadcastReceiver gattUpdateReceiver = new UnreachableBleReceiver(this); 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unreachable_ble);

		context = this;

		searchingForText = (TextView)findViewById(R.id.textview_searching_for);

		Bundle param = getIntent().getExtras();
		if (param != null) {
			// The device being searched for; it must be present because updateUi(SEARCHING) reads
			// storage.name and onDataReceived compares against storage.uuid.
			storage = param.getParcelable("storage");
		}

		adminPasswordLabel = (TextView)findViewById(R.id.textview_admin_password);
		adminPasswordInput = (EditText)findViewById(R.id.edittext_admin_password);
		doneButton = (TextView)findViewById(R.id.textview_done);
		doneButton.setOnClickListener(new AdminPasswordClickListener(this));
		reAssociateLayout = (LinearLayout)findViewById(R.id.ll_re_associate);
		noButton = (TextView)findViewById(R.id.textview_no);
		noButton.setOnClickListener(new BleActivityCloseListener(this));
		yesButton = (TextView)findViewById(R.id.textview_yes);
		yesButton.setOnClickListener(new BleRetryClickListener(this));

		// onDestroy checks the same condition before unbinding, so bind and unbind stay paired.
		if (BluetoothUtil.isBleSupported(context)) {
			Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
			bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onResume() {
		// Cleared before the scan runnable is posted, otherwise startScan would refuse to scan.
		paused = false;

		if (BluetoothUtil.isBleSupported(context)) {
			registerReceiver(gattUpdateReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
			handler.post(scanRunnable);
		}
		// Every resume restarts from an empty device list and the searching dialog.
		devices.clear();
		updateUi(ConfigState.SEARCHING);
		super.onResume();
	}

	@Override
	public void onPause() {
		paused = true;

		if (BluetoothUtil.isBleSupported(context)) {
			// Closes any open GATT connection before scanning stops and the receiver is removed.
			if (bleService != null) bleService.close();
			stopScan();
			unregisterReceiver(gattUpdateReceiver);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		dismissDialog();
		if (BluetoothUtil.isBleSupported(context)) {
			unbindService(serviceConnection);
			// Dropped so later code sees no service after unbinding.
			bleService = null;
		}
		super.onDestroy();
	} 

	@TargetApi(18)
	final void startScan() {
		if (scanning) {
			NdLog.logError("BLE", "BLE is already scanning, maybe startBleServiceDiscovery is called again, skip it...");
		} else {
			// The adapter is fetched again on each call; if it is null or disabled nothing starts
			// and scanning stays false.
			bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				// A fresh callback per scan; stopScan passes the most recent one, which is the one
				// the running scan was started with.
				scanCallback = new UnreachableBleScanCallback(this);

				if (!paused) {
					bluetoothAdapter.startLeScan(scanCallback);
					scanning = true;
				} else {
					NdLog.logError("BLE", "Suspending, don't startLeScan()...");
				}
			}
		}
	}

	@TargetApi(18)
	final void stopScan() {
		bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.stopLeScan(scanCallback);
			// scanning is reset only when the adapter is available, so with Bluetooth off the flag
			// can stay set.
			scanning = false;
		}
	}

	final void showStatusMessage(final String message) {
		// Marshals the message onto the UI thread so BLE callbacks on other threads can call this.
		runOnUiThread(new BleConnectRunnable(this, message));
	}

	/**
	 * Example: packet {0x80,'a','b'} appends "ab" and reads again; then {0x00,'c'} appends "c",
	 * and the full "abc" is compared with storage.uuid.
	 */
	@TargetApi(18)
	final void onDataReceived(byte[] data) {
		byte[] copy = data.clone();
		// the high bit of the first byte marks that more packets follow
		boolean hasRemainingPacket = (copy[0] & 0x80) != 0;
		byte[] chunk = new byte[copy.length - 1];
		System.arraycopy(copy, 1, chunk, 0, copy.length - 1);
		receivedData = receivedData + new String(chunk);

		if (hasRemainingPacket) {
			// Reads the same identifier characteristic again for the next packet and returns, so
			// the comparison only runs on the complete value.
			BluetoothGattService s = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (s != null) {
				BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString("e9d78f60-5c47-4545-8e88-ba6fd286f017"));
				if (c != null) {
					bleService.readCharacteristic(c);
				}
			}
			return;
		}

		// A match clears the buffer and moves on to the device-info characteristic; if the service
		// or characteristic is absent, no further read is issued.
		if (receivedData.equals(storage.uuid)) {
			NdLog.logDebug("BLE", "Try to read device info...");
			BluetoothGattService s = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (s != null) {
				BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString("a2f70f13-2976-4ae5-9d34-d0de54149d37"));
				if (c != null) {
					receivedData = "";
					bleService.readCharacteristic(c);
				}
			}
		} else {
			// A mismatch marks this device, drops its connection and scans again; startScan does
			// nothing if scanning is still true.
			devices.get(currentDeviceIndex).state = 3;
			bleService.close();

			startScan();
		}
	}

	@TargetApi(18)
	final void onDeviceInfoReceived(byte[] data) {
		byte[] copy = data.clone();
		// Same packet format as onDataReceived: high bit of the first byte means more packets
		// follow.
		boolean hasRemainingPacket = (copy[0] & 0x80) != 0;
		byte[] chunk = new byte[copy.length - 1];
		System.arraycopy(copy, 1, chunk, 0, copy.length - 1);
		// one char per byte, so the binary packet comes back unchanged from getBytes below
		receivedData = receivedData + new String(chunk, StandardCharsets.ISO_8859_1);

		if (hasRemainingPacket) {
			BluetoothGattService s = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (s != null) {
				BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString("a2f70f13-2976-4ae5-9d34-d0de54149d37"));
				if (c != null) {
					bleService.readCharacteristic(c);
				}
			}
			return;
		}

		StorageClass sc = null;
		try {
			// A parse IOException leaves sc null and is handled below like an unparseable packet.
			sc = ServiceDiscoveryTask.parseServicePacket(receivedData.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (sc != null) {
			devices.get(currentDeviceIndex).state = 3;
			NdLog.logDebug("BLE", "BLE Device Info name:" + sc.name + " uuid:" + sc.uuid);
			// The parsed info carries no address, so the scanned device's address is attached as
			// bleAddress.
			sc.bleAddress = devices.get(currentDeviceIndex).address;
			storage = sc;

			// Target found, so the connection and scan are both ended before the UI changes.
			bleService.close();
			stopScan();

			// Mode 0 shows the re-associate prompt; any other mode shows the admin-password form
			// with the device name.
			if (storage.mode == 0) {
				updateUi(ConfigState.NOT_YET_CONFIGURED);
			} else {
				updateUi(ConfigState.CONFIGURED);
			}
		} else {
			// Parse failure: the device's state is left unchanged and scanning resumes.
			bleService.close();

			startScan();
		}
	}

	/**
	 * Each case sets all five widgets' visibility and clears the password text, so moving between
	 * states never leaves stale views or input.
	 */
	private void updateUi(ConfigState state) {
		switch (state) {
		case SEARCHING:
			// The searching state is shown as a modal dialog with storage.name formatted into the
			// searching_for string.
			showConnectingDialog(String.format(getString(R.string.searching_for), storage.name));

			searchingForText.setText(null);
			adminPasswordLabel.setVisibility(View.GONE);
			adminPasswordInput.setVisibility(View.GONE);
			adminPasswordInput.getText().clear();
			doneButton.setVisibility(View.GONE);
			reAssociateLayout.setVisibility(View.GONE);
			break;
		case NOT_YET_CONFIGURED:
			dismissDialog();

			searchingForText.setText(R.string.re_associate_a_reset_device);
			adminPasswordLabel.setVisibility(View.GONE);
			adminPasswordInput.setVisibility(View.GONE);
			adminPasswordInput.getText().clear();
			doneButton.setVisibility(View.GONE);
			reAssociateLayout.setVisibility(View.VISIBLE);
			break;
		case CONFIGURED:
			dismissDialog();

			searchingForText.setText(String.format(getString(R.string.plug_found), storage.name));
			adminPasswordLabel.setVisibility(View.VISIBLE);
			adminPasswordInput.setVisibility(View.VISIBLE);
			adminPasswordInput.getText().clear();
			doneButton.setVisibility(View.VISIBLE);
			reAssociateLayout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Passes storage, which by now may be the parsed device info, plus password. finish() takes
	 * this screen off the back stack, and overridePendingTransition(0, 0) turns off the transition
	 * animation.
	 */
	final void launchChooseWifi() {
		Intent intent = new Intent(UnreachableBleActivity.this, ChooseWifiActivity.class);
		Bundle params = new Bundle();
		params.putParcelable("storage", storage);
		params.putString("password", password);
		intent.putExtras(params);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * Opens the association screen for item and closes this one without animation.
	 */
	final void launchAssociate(final StorageClass item) {
		Intent intent = new Intent(UnreachableBleActivity.this, AssociateActivity.class);
		Bundle params = new Bundle();
		params.putParcelable("storage", item);
		intent.putExtras(params);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	/**
	 * The dialog view gets a minimum of 90% of the visible frame; for a 1080x1920 frame that is
	 * 972x1728. The previous dialog is dismissed before the new one is created, so only one is
	 * held in connectingDialog.
	 */
	private void showConnectingDialog(String ssid) {
		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_connecting, null);
		view.setMinimumWidth((int)(rect.width()*0.9f));
		view.setMinimumHeight((int)(rect.height()*0.9f));

		ImageView animationImage = (ImageView)view.findViewById(R.id.imageview_connecting_circle);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.clockwise_rotation);
		animationImage.startAnimation(animation);

		ImageView imageIndicatesSearchingService=(ImageView)view.findViewById(R.id.imageview_connecting_icon);
		imageIndicatesSearchingService.setImageResource(R.drawable.ble);

		TextView messageView = (TextView)view.findViewById(R.id.textview_connecting_msg);
		messageView.setText(ssid);

		TextView closeView = (TextView)view.findViewById(R.id.textview_close);
		closeView.setText(R.string.cancel);
		closeView.setOnClickListener(new BleActivityExitListener(this));

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setView(view);

		dismissDialog();
		connectingDialog = alertDialog.create();
		connectingDialog.setOnCancelListener(new UnreachableBleCancelListener(this));
		connectingDialog.show();
	}

	/**
	 * Null-checked and reset to null, so repeated calls, such as from onDestroy after a state
	 * change, do nothing.
	 */
	private void dismissDialog() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
			connectingDialog = null;
		}
	}
}

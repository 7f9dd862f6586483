/*
 * Finds devices that are not yet associated, both over the LAN through ServiceDiscoveryTask and
 * over BLE, and merges them into one list. Picking a device opens AssociateActivity. onResume
 * starts LAN discovery, the refresh timer and the GATT receiver, and onPause undoes each of them.
 * Over BLE, each found device is connected and read in chunks. processScanData builds the device's
 * uuid in uuidBuffer and rejects duplicates, then handleDeviceInfo builds and parses the info
 * packet, adds the device and restarts the scan. currentIndex selects the helpers entry both
 * methods update.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.BluetoothUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ChooseDeviceActivity extends ListActivity {
	
	private Context context;

	private ListView listView;
	private DeviceManager deviceManager;
	
	private WifiManager.MulticastLock multicastLock;
	/**
	 * True between onPause and onResume. startBleScan checks it so a late callback cannot start a
	 * scan after the screen is left.
	 */
	boolean suspended;
	private ServiceDiscoveryTask discoveryTask;
	private ImageView backButton;
	
	private TimerTask refreshTask;
	private Timer timer;
	
	private BluetoothAdapter bluetoothAdapter;
	private final int defaultMode = 1;
	/**
	 * Used as both the first delay and the period of the refresh task: it runs 2 s after onResume,
	 * then every 2 s.
	 */
	private final int scanInterval = 2000;
	private final int pollInterval = 1000;
	private final int scanTimeout = 10000;
	
	private RelativeLayout bottomNotification;
	private Animation pushUpIn;
	private Animation pushUpOut;
	
	ArrayList<StorageClass> devices = new ArrayList<StorageClass>();
	private ChooseDeviceAdapter deviceAdapter = null;
	
	/**
	 * Per-device BLE state. currentIndex selects the entry that the read handlers update.
	 */
	ArrayList<BleCallbackHandler> helpers = new ArrayList<BleCallbackHandler>();
	Handler handler = new ChooseDeviceHandler(this);
	BluetoothLeService bleService;
	/**
	 * Collects chunk payloads across successive characteristic reads until the final chunk.
	 */
	String uuidBuffer;
	int currentIndex;
	
	private Runnable noDeviceRunnable = new NoDeviceFoundTask(this);
	private Runnable serviceWaitRunnable = new ServiceWaitTask(this);
	
	private final ServiceConnection serviceConnection = new BleServiceConnection(this);
	
	private BluetoothAdapter.LeScanCallback scanCallback;
	
	/**
	 * Guards against a second startLeScan while one is active.
	 */
	boolean scanning;
	
	private final BroadcastReceiver gattReceiver = new GattBroadcastReceiver(this);

    /**
     * Registered with the event bus in onCreate, before the Bluetooth checks.
     */
    public void onEvent(FinishEvent tok){
    	NdLog.logDebug("ChooseDeviceActivity", "finish()");
    	finish();
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_device);
		context = this;
		deviceManager = DeviceManager.getInstance(this);
		
		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new CloseClickListener(this));
		
		listView = getListView();
		
		bottomNotification = (RelativeLayout) findViewById(R.id.rl_bottom_notification);
		bottomNotification.setOnClickListener(new RescanClickListener(this));
		
		
		pushUpIn = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
		pushUpOut = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
		
        timer = new Timer();

        // Registered before the Bluetooth checks, so even the early-return path still receives
        // FinishEvent. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
		
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi hardware may drop multicast packets unless this lock is held. It is acquired in
		// onResume and released in onPause.
		multicastLock = wifi.createMulticastLock("multicast.lock");
		
    	// start ble service
    	if (BluetoothUtil.isBleSupported(context)) {
    		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
            // Bound for the activity's lifetime and unbound in onDestroy.
            bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// check if bluetooth is enabled
		if (BluetoothUtil.isBleSupported(context)) {
			BluetoothAdapter adapter = BluetoothUtil.getBluetoothAdapter(context);
			if (adapter != null) {
		    	// With the adapter present and enabled, or with a null adapter, no no-device timer
		    	// is posted here.
		    	if (!adapter.isEnabled()) {
		    		// if bluetooth is disabled, run the no-device task after 10 sec.
		    		handler.postDelayed(noDeviceRunnable, 10000);
		    		return;
		    	}
			}
    	} else {
    		// if BLE is not available, run the no-device task after 10 sec.
    		handler.postDelayed(noDeviceRunnable, 10000);
    	}
	}

	@Override
	public void onResume() {
		suspended = false;
	
		acquireMulticastLock();
		startDiscovery();
		scheduleRefresh();
		
		if (BluetoothUtil.isBleSupported(context)) {
			// Registered in every onResume and unregistered in the matching onPause, in the same
			// BLE-supported branch.
			registerReceiver(gattReceiver, BluetoothLeService.makeGattUpdateIntentFilter());
			handler.post(serviceWaitRunnable);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		suspended = true;

    	if (BluetoothUtil.isBleSupported(context)) {
    		if (bleService != null) {
    			bleService.close();
    			stopBleScan();
    		}
    		// Unregistered in the same branch that registered it, since unregistering a receiver
    		// that was never registered throws.
    		unregisterReceiver(gattReceiver);
    	}

		cancelRefresh();
		// stopDiscovery closes the socket before cancelling, so a blocked receive ends.
		stopDiscovery();
		releaseMulticastLock();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		if (BluetoothUtil.isBleSupported(context)) {
			unbindService(serviceConnection);
			bleService = null;
		}

        EventBus.getDefault().unregister(this);

		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A device that is already associated only shows a dialog. A device that is neither
		// wireless nor BLE does nothing.
		if (deviceManager.indexOfDevice(devices.get(position).uuid) != -1) {
			
			// already exist
			DialogUtils.showDialog(context, "", String.format(getString(R.string.device_already_exist), devices.get(position).name), null);
			
		} else {
			if (devices.get(position).isWireless()) { // Wi-Fi
				if (DeviceUtil.isSupported()) {
					// Ties the process's traffic to Wi-Fi, where supported, before association
					// starts.
					ConnectivityUtil.bindProcessToWifi(context);
				}
				openAssociate(devices.get(position));
			} else if (devices.get(position).isBle()) { // BLE
				openAssociate(devices.get(position));
			}
		}
		
		super.onListItemClick(l, v, position, id);
	}

	final void updateDeviceList() {
		if (deviceAdapter != null) {
			listView.setFastScrollEnabled(false);
			deviceAdapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			deviceAdapter = new ChooseDeviceAdapter(this, context, devices);
			setListAdapter(deviceAdapter);
		}
	}
	
	/**
	 * Associated devices are ignored. A device with a known gateway replaces its old entry but
	 * keeps the earlier BLE address when the new record lacks one. Only new devices grow the list.
	 */
	final void addDevice(StorageClass device) {
		// A device that is already associated is never listed.
		for (AssociatedClass associated : DeviceManager.associatedList) {
			if (device.uuid.equals(associated.device.uuid)) {
				return;
			}
		}
		for (int i = 0; i < devices.size(); i++) {
			if (device.uuid.equals(devices.get(i).uuid)) {
				// For example, an entry found over BLE keeps its bleAddress when the same uuid is
				// reported again by LAN discovery without one.
				if (devices.get(i).bleAddress != null && device.bleAddress == null) {
					device.bleAddress = devices.get(i).bleAddress;
				}
				devices.set(i, device);
				// Only the visible row's name text is redrawn. The adapter is not notified.
				updateRow(i);
				return;
			}
		}
		devices.add(device);
		updateDeviceList();
		NdLog.logDebug("ChooseDeviceActivity", "Device:" + device.name + " /  type:" + device.deviceType + " / id:" + device.model);
	}
	
	private boolean updateRow(int position) {
        final int firstItemPosition = listView.getFirstVisiblePosition();
        // The first-position terms cancel, so this equals getLastVisiblePosition. For example,
        // with first 3 and last 8, position 5 maps to child 2.
        final int lastItemPosition = firstItemPosition + listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();
        if (position >= firstItemPosition && position <= lastItemPosition) {
            View child = listView.getChildAt(position - firstItemPosition);
            TextView ssidText = (TextView) child.findViewById(R.id.item_name);
            ssidText.setText(devices.get(position).name);
            return true;
        } else {
        	return false;
        }
	}
	
	//------------------------//
	// Wi-Fi Network Scanning //
	//------------------------//
	
	private void acquireMulticastLock() {
		multicastLock.acquire();
		NdLog.logDebug("ChooseDeviceActivity", "MulticastLock acquire");
	}

	private void releaseMulticastLock() {
		multicastLock.release();
		NdLog.logDebug("ChooseDeviceActivity", "MulticastLock release");
	}

	private void startDiscovery() {
    	discoveryTask = new ServiceDiscoveryTask(new DeviceSelectionListener(this));
    	discoveryTask.execute();
	}

	private void stopDiscovery() {
		if (discoveryTask.socket != null)
			discoveryTask.socket.close();
		discoveryTask.cancel(true);
	}

	private void scheduleRefresh() {
		refreshTask = new ScanTimeoutTask(this);
		timer.schedule(refreshTask, scanInterval, scanInterval);
	}

	private void cancelRefresh() {
		// Only the task is cancelled. The timer stays for the next onResume and is cancelled in
		// onDestroy.
		if (timer != null && refreshTask != null) {
			refreshTask.cancel();
		}
	}

	private void openAssociate(StorageClass selection) {
		Intent intent = new Intent(this, AssociateActivity.class);
		Bundle params = new Bundle();
		params.putParcelable("storage", selection);
		intent.putExtras(params);
		startActivity(intent);
		// Opens the next screen with no transition animation.
		overridePendingTransition(0, 0);
	}
	
	final void openWifiSettings() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		startActivity(intent);
	}
	
	//---------------------------//
	// Bluetooth Device Scanning //
	//---------------------------//
	
	/**
	 * 
	 * Start BLE scan
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void startBleScan() {
		if (scanning == true) {
			NdLog.logError("BLE", "BLE is already scanning, maybe startBleServiceDiscovery is called again, skip it...");
			return;
		}
		bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				scanCallback = new BleScanCallback(this);
				// The callback is created even when suspended, but the scan is not started.
				if (!suspended) { // check if exit this activity
					bluetoothAdapter.startLeScan(scanCallback);
					scanning = true;
				} else {
					NdLog.logError("BLE", "Suspending, don't startLeScan()...");
				}
			}
		}
	}
	
	/**
	 * 
	 * Stop BLE scan
	 * 
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void stopBleScan() {
		bluetoothAdapter = BluetoothUtil.getBluetoothAdapter(context);
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				// Stops the scan that was started with this same callback instance. scanning is
				// cleared only while the adapter is enabled.
				bluetoothAdapter.stopLeScan(scanCallback);
				scanning = false;
			}
		}
	}

	/**
	 * 
	 * Attempt to connect a BLE device
	 * 
	 * @param address
	 */
	final void attemptConnect(String address) {
		ConnectAttemptTask connectTask = new ConnectAttemptTask(this, address);
		// Runs the connect attempt on the UI thread, at once if already on it.
		runOnUiThread(connectTask);
	}
	
	/**
	 * 
	 * Process service discovery
	 * 
	 * @param value
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void processScanData(byte[] value) {
        // create a copy of data before processing
        byte[] data = value.clone();

        // check the most significant bit is 0 or 1
        boolean isMost = (data[0] & (1L << (8 - 1))) == 0 ? false : true;

        /***
         * Information data starts from 2nd byte.
         */
        byte[] dataByte = new byte[data.length - 1];
        System.arraycopy(data, 1, dataByte, 0, data.length - 1);

        // concatenate the byte array to construct data string
        uuidBuffer += new String(dataByte);

        if (isMost == true) {
			// more data follows, read the next chunk
			BluetoothGattService gattService = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (gattService != null) {
            	BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("e9d78f60-5c47-4545-8e88-ba6fd286f017"));
            	if (gattCharacteristic != null) {
                     bleService.readCharacteristic(gattCharacteristic);
            	}
	        }
		} else {
			
			boolean isExist = false;
			boolean isAssociated = false;
			
			for (AssociatedClass associateItem : DeviceManager.associatedList) {
				if (uuidBuffer.equals(associateItem.device.uuid)) {
					isAssociated = true;
					break;
				}
			}
			
			// A device that is already associated or already listed is skipped. Its helper is
			// marked 3, the connection is closed and scanning resumes.
			if (isAssociated) {
        		NdLog.logWarn("BLE", uuidBuffer + " is already associated!");
        		helpers.get(currentIndex).state = 3;
        		bleService.close();
    			startBleScan();
    			return;
			} else {	
				for (int i = 0; i < devices.size(); i++) {
					if (uuidBuffer.equals(devices.get(i).uuid)) {
						isExist = true;
						break;
					}
				}
				
				if (isExist) { // check duplicate
					NdLog.logWarn("BLE", uuidBuffer + " is already in list!");
					helpers.get(currentIndex).state = 3;
					bleService.close();
					startBleScan();
					return;
				} else {
					// No duplicate, next step to get device info
					NdLog.logDebug("BLE", "Try to read device info...");
					BluetoothGattService gattService = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
					if (gattService != null) {
	                	BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("a2f70f13-2976-4ae5-9d34-d0de54149d37"));
	                	if (gattCharacteristic != null) {
	                    	// The buffer is cleared before switching characteristics, so the
	                    	// device info is assembled from scratch.
	                    	uuidBuffer = "";
	                    	bleService.readCharacteristic(gattCharacteristic);
	                	}
	                }
				}
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	final void handleDeviceInfo(byte[] value) {
        // create a copy of data before processing
        byte[] data = value.clone();

        // check the most significant bit is 0 or 1
        boolean isMost = (data[0] & (1L << (8 - 1))) == 0 ? false : true;

        /***
         * Information data starts from 2nd byte.
         */
        byte[] dataByte = new byte[data.length - 1];
        System.arraycopy(data, 1, dataByte, 0, data.length - 1);

        // concatenate the byte array to construct data string
        uuidBuffer += new String(dataByte, StandardCharsets.ISO_8859_1);

        if (isMost == true) {
			// more data follows, read the next chunk
			BluetoothGattService gattService = bleService.getService(UUID.fromString("4c80da20-4d4e-4aaa-8842-8b50e8635a9f"));
			if (gattService != null) {
            	BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(UUID.fromString("a2f70f13-2976-4ae5-9d34-d0de54149d37"));
            	if (gattCharacteristic != null) {
                	bleService.readCharacteristic(gattCharacteristic);
            	}
			}
		} else {
			// finish read device, parse and add device here
			StorageClass device = null;
			// A parse failure leaves device null. The device is dropped, but its helper is still
			// marked and the scan still restarts.
			try {
				device = ServiceDiscoveryTask.parseServicePacket(uuidBuffer.getBytes(StandardCharsets.ISO_8859_1));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
    		helpers.get(currentIndex).state = 3;
			
    		if (device != null) {
				NdLog.logDebug("BLE", "BLE Device Info name:" + device.name + " uuid:" + device.uuid);
				// The BLE address comes from the BLE helper, not from the parsed packet.
				device.bleAddress = helpers.get(currentIndex).address;
				addDevice(device);
			}


			// Closing the connection and restarting the scan after each device lets the next
			// device be found.
			bleService.close();
			startBleScan();
        }
	}

	/**
	 * Starts the search over: hides the no-device bar, empties both lists and restarts LAN
	 * discovery and the BLE scan (or the no-device timer when BLE cannot scan).
	 */
	final void rescan() {
		if (bottomNotification.getVisibility() == View.VISIBLE) {
			bottomNotification.startAnimation(pushUpOut);
			bottomNotification.setVisibility(View.GONE);
		}
		devices.clear();
		helpers.clear();
		updateDeviceList();
		stopDiscovery();
		startDiscovery();
		// The adapter is null when BLE is unsupported, which leads to the no-device timer.
		BluetoothAdapter adapter = BluetoothUtil.isBleSupported(context) ? BluetoothUtil.getBluetoothAdapter(context) : null;
		if (adapter != null && adapter.isEnabled()) {
			// If the service is not bound yet, neither the BLE scan nor the timer is restarted
			// here.
			if (bleService != null) {
				bleService.close();
				stopBleScan();
				startBleScan();
			}
		} else {
			handler.postDelayed(noDeviceRunnable, 10000);
		}
	}

	final void showBottomNotification() {
		// Only a hidden bar is shown and animated, so repeated calls do not replay the animation.
		if (bottomNotification.getVisibility() == View.GONE) {
			NdLog.logDebug("ChooseDeviceActivity", "showBottomNotification()");
			bottomNotification.setVisibility(View.VISIBLE);
			bottomNotification.startAnimation(pushUpIn);
		}
	}
}

/*
 * Shows a list of Pixi devices found by a local discovery task and by MQTT brokers on the user's
 * wireless hub devices, and pairs the one the user picks. onCreate connects to the qualifying
 * hubs' brokers. onResume starts a repeating scan timer, the discovery task under a Wi-Fi
 * multicast lock, and a no-device timeout, and onPause undoes all three and drops the "/events"
 * subscriptions. EventBus delivers found devices to addNewDevice, which groups them by uuid. A
 * DeviceDataEvent for the address held by pairingSession stores the accessory and its
 * characteristics, subscribes to its topics and posts MSG_PAIR_SUCCESS to uiHandler, so pairDevice
 * must have created pairingSession before such an event is handled.
 */
package com.quavofen.ndconnect;

import de.greenrobot.event.EventBus;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.database.AssociateDbHelper;
import com.quavofen.ndconnect.gcm.RegistrationIntentService;
import com.quavofen.ndconnect.gcm.SubscribeIntentService;
import com.quavofen.ndconnect.mqttclient.DeviceAddedEvent;
import com.quavofen.ndconnect.mqttclient.DeviceDataEvent;
import com.quavofen.ndconnect.mqttclient.DeviceInfo;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.MqttMessageEvent;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.FileSizeCalculator;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class ChoosePixiActivity extends ListActivity {

	private final int FLAG_ZERO = 0;
	private final int FLAG_ONE = 1;
	private final int FLAG_TWO = 2;
	/**
	 * Sent to uiHandler once a matching DeviceDataEvent has been stored.
	 */
	private final int MSG_PAIR_SUCCESS = 31;
	/**
	 * Pending messages of this kind are removed from uiHandler when pairing data arrives.
	 */
	private final int MSG_CLEAR_PENDING = 32;
	private final int FLAG_FOUR = 4;
	/**
	 * Used both as the first delay and as the period of the scan timer task.
	 */
	private final int SCAN_INTERVAL_MS = 2000;
	/**
	 * Delay before timeoutRunnable runs after each discovery start, unless cancelDiscoveryTask
	 * removes it first.
	 */
	private final int SCAN_TIMEOUT_MS = 40000;

	Context context;
	private ServiceDiscoveryTask discoveryTask;
	private WifiManager.MulticastLock multicastLock;
	DeviceManager deviceTable;
	private AssociateDbHelper localStore = null;
	private Timer scanTimer;
	private TimerTask scanTimerTask;

	/**
	 * Backs thingAdapter, which refreshList creates on its first call.
	 */
	ArrayList<StorageClass> storageDevices = new ArrayList<StorageClass>();
	/**
	 * Holds at most one entry per uuid and backs deviceAdapter, so list rows map to uuids.
	 */
	private List<DeviceInfo> discoveredDevices = new LinkedList<DeviceInfo>();

	/**
	 * Holds device IPs, not uuids, for which a PixiDeviceInfoTask has been started, so each IP
	 * starts at most one task while this activity lives.
	 */
	ArrayList<String> pendingBrokerUuids = new ArrayList<String>();
	/**
	 * Filled by connectBrokers with every hub it accepts, whatever the firmware, and read by
	 * showPairingResult to pick its message.
	 */
	Map<String, AssociatedClass> associatedByUuid = new HashMap<String, AssociatedClass>();
	private ListView listView;
	private ChoosePixiStorageAdapter thingAdapter = null;
	private ArrayList<BleCallbackHandler> pendingItems = new ArrayList<BleCallbackHandler>();
	private ImageView backButton;
	private TextView cancelButton;
	private PixiConnectionStatusListener mqttListener = new PixiConnectionStatusListener(this);
	MqttClientManager mqttManager;
	NetworkClient networkClient;
	PixiPairingSession pairingSession;
	/**
	 * Connections subscribed by subscribeEvents. onPause clears it, so connectBrokers will
	 * subscribe them again.
	 */
	private ArrayList<MqttConnection> subscribedConnections = new ArrayList<MqttConnection>();
	/**
	 * Outer key is the device uuid and inner key the address it was seen at, so one uuid seen
	 * through several hubs keeps one entry per address.
	 */
	Map<String, HashMap<String, DeviceInfo>> discoveredByGroup = new HashMap<String, HashMap<String, DeviceInfo>>();
	private PixiDeviceAdapter deviceAdapter = null;
	private AnimationDrawable searchingAnimation;
	private final int MODE_NEW_DEVICE = 1;
	private final int MODE_EXISTING_DEVICE = 2;
	/**
	 * When set, connectBrokers accepts only the hub with this uuid.
	 */
	private String targetDeviceUid = null;
	/**
	 * With a target uid set and this false, subscribeEvents skips the "/events" topic.
	 */
	private boolean scanNewDevice = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// May be absent, which leaves the uid null and lets every qualifying hub through
		// connectBrokers.
		targetDeviceUid = intent.getStringExtra("param_device_uid");
		scanNewDevice = intent.getBooleanExtra("param_scan_new_device", true);
		
		setContentView(R.layout.activity_choose_pixi);
		
		context = this;
		networkClient = new NetworkClient(context);
		mqttManager = MqttClientManager.getInstance(this);
		deviceTable = DeviceManager.getInstance(context);
		localStore = AssociateDbHelper
				.getInstance(context);

		scanTimer = new Timer();

		// Android drops incoming Wi-Fi multicast packets unless such a lock is held, so it is
		// acquired only while the discovery task runs.
		multicastLock = ((WifiManager) getSystemService(WIFI_SERVICE))
				.createMulticastLock("multicast.lock");

		backButton = (ImageView) findViewById(R.id.imageview_back);
		backButton.setOnClickListener(new PixiCloseClickListener(this));
		
		cancelButton = (TextView) findViewById(R.id.textview_cancel);
		cancelButton.setOnClickListener(new PixiBackClickListener(this));
		
		// refreshList may later replace this adapter on the list with thingAdapter.
		deviceAdapter = new PixiDeviceAdapter(ChoosePixiActivity.this, ChoosePixiActivity.this, discoveredDevices);
		
		listView = getListView();
		listView.setAdapter(deviceAdapter);
		
		ImageView search = (ImageView) findViewById(R.id.imageview_searching_bg);
		searchingAnimation = (AnimationDrawable) search.getDrawable();
		
		// Registration comes before connectBrokers so that events arising from its connections can
		// be received.
		EventBus.getDefault().register(this);
		
		connectBrokers();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume builds a new timer task and a new discovery task, since onPause cancels
		// both.
		scheduleScan();
		startDiscovery();
		searchingAnimation.start();
	}
	
	@Override
	protected void onPause() {
		// Stops scanning, discovery and the timeout before unsubscribing, the reverse of onResume.
		cancelScan();
		stopDiscovery();
		searchingAnimation.stop();
		unsubscribeAll();
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		// A cancelled Timer cannot be scheduled again, which is why this happens only here and
		// onPause cancels just the task.
		scanTimer.cancel();
		super.onDestroy();
	}
	
	public void onEvent(DeviceInfo newDevice) {
		addNewDevice(newDevice);
	}
	
	public void onEvent(final DeviceAddedEvent event) {
		// Runs the list update on the UI thread, because EventBus may deliver the event on the
		// posting thread.
		runOnUiThread(new PixiDeviceListUpdater(this, event));
	}
	
	public void onEvent(DeviceDataEvent event) {
		String[] servicesTopic = new String[] {};
		String[] servicesStr = new String[] {};
		
		// Events for any device other than the one being paired are ignored.
		if (pairingSession.matchesAddress(event.services.uuid)) {
			ContentValues cv = new ContentValues();
			cv.put("uuid", event.services.uuid);
			cv.put("name", event.services.name);
			cv.put("device_type", event.deviceType);	
			cv.put("capability_flag", event.capabilityFlag);
			
			cv.put("host_uuid", event.services.hostUuid);
			cv.put("manufacturer", event.services.manufacturer);
			cv.put("model", event.services.model);
			cv.put("serial_num", event.services.serialNumber);
			cv.put("fw_revision", event.services.firmwareRevision);
			cv.put("hw_revision", event.services.hardwareRevision);
			cv.put("sw_revision", event.services.softwareRevision);
			cv.put("identify", event.services.identify);
			// opt_in is always stored as true for a device paired here.
			cv.put("opt_in", true);		
			
			DeviceManager.getInstance(context).addOrUpdateAccessory(cv);
			
			// Characteristics whose type is in this list are stored as enabled. The flag is
			// written to enabled and saved in the "enabled" column.
			for (ServerEndpoint item : event.services.characteristics) {
				// Only these characteristic types are enabled by default
				item.enabled = (item.type.equals("25") 
						|| item.type.equals("22")
						|| item.type.equals("23") 
						|| item.type.equals("fe01") 
						|| item.type.equals("11")
						|| item.type.equals("10") 
						|| item.type.equals("68")) 
						? true : false;
				
				
				// One characteristic row per item, keyed by uuid with its service type, type and
				// iid.
				ContentValues cv2 = new ContentValues();
				cv2.put("uuid", item.uuid);  
				cv2.put("service_type", item.serviceType);
				cv2.put("type", item.type);  
				cv2.put("iid", item.iid);
				cv2.put("enabled", item.enabled);
				cv2.put("value", item.value);
				
				DeviceManager.getInstance(context).addOrUpdateCharacteristic(cv2);
			}
			
			// Each topic is "uuid/iid" and each event type is "FF01|type". For example, uuid "abc"
			// with iid 5 for type 22 gives topic "abc/5" and type "FF01|22". For any other model
			// both arrays stay empty.
			if (event.services.model.equals("Pixi-G")){
				String service = "ff01".toUpperCase();
				String char_fans = "22";
				String fans_topic = event.services.uuid + "/" + event.services.findIid("ff01", "22");
				String fans_type = service + "|" + char_fans;

				String char_leds = "25";
				String leds_topic = event.services.uuid + "/" + event.services.findIid("ff01", "25");
				String leds_type = service + "|" + char_leds;

				servicesStr = new String[] { fans_type, leds_type };
				servicesTopic = new String[] { fans_topic, leds_topic };
				
			} else if (event.services.model.equals("Pixi-HT")){
				String service = "ff01".toUpperCase();
				String char_fans = "11";
				String fans_topic = event.services.uuid + "/" + event.services.findIid("ff01", "11");
				String fans_type = service + "|" + char_fans;

				String char_temp = "10";
				String temp_topic = event.services.uuid + "/" + event.services.findIid("ff01", "10");
				String temp_type = service + "|" + char_temp;

				String char_leds = "25";
				String leds_topic = event.services.uuid + "/" + event.services.findIid("ff01", "25");
				String leds_type = service + "|" + char_leds;

				servicesStr = new String[] { fans_type, temp_type, leds_type };
				// The topics go only to the MQTT subscribe and the type strings only to the
				// subscribe service, so the two arrays are used independently.
				servicesTopic = new String[] { temp_topic, fans_topic, leds_topic };
			}
			
			// If the connection is missing or not connected, the publish and subscribe are
			// skipped, but pairing still continues below.
			MqttConnection brokerConnection = mqttManager.getConnection(event.services.connectionId);

			if (brokerConnection != null && brokerConnection.isConnected()) {
				try {
					if (event.services.model.equals("Pixi-G")) {
						String gleds_topic = event.services.uuid + "/" + event.services.findIid("ff01", "fe01");
						
						// Formatted with Locale.ROOT so the number is written with plain digits
						// whatever the device locale.
						String payload = String.format(Locale.ROOT, "{\"value\":%d}", 9);
						mqttManager.publish(brokerConnection, gleds_topic, payload);					
					}

					mqttManager.subscribe(brokerConnection, servicesTopic);
				} catch (MqttException e) {
					e.printStackTrace();
				}
			}
			
			Message pairSuccessMsg = uiHandler.obtainMessage(MSG_PAIR_SUCCESS);
			uiHandler.sendMessage(pairSuccessMsg);
			
			// Pending clear messages are dropped because pairing has now succeeded.
			uiHandler.removeMessages(MSG_CLEAR_PENDING);
			
			// The state is advanced before starting the services that unmute the thing's events
			// and refresh the registration.
			pairingSession.setState(PairingState.CHARACTERISTIC_SUBSCRIBING);
			Intent intent = new Intent(this, SubscribeIntentService.class);
			intent.putExtra("action", "unmute");
			intent.putExtra("receiver_uuid", NextDriveApplication.receiverUuid);
			intent.putExtra("thing_uuid", event.services.uuid);			
			intent.putExtra("thing_event_type", servicesStr);
			startService(intent);
			
			intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		}
	}
	
	public void onEvent(final MqttMessageEvent event) {
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The clicked row gives a uuid, and its group lists every address that device was seen at.
		DeviceInfo clickedDevice = deviceAdapter.getDevice(position);
		String groupKey = clickedDevice.uuid;
		HashMap<String, DeviceInfo> groupDevices = discoveredByGroup.get(groupKey);
		if (groupDevices != null) {
			showGroupDialog(groupDevices);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes from startAssociateDevice, and any result code of it leads on to
		// the main screen.
		if (requestCode == 0) {
			launchMainScreen();			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void startDiscovery() {
		acquireMulticastLock();
		startDiscoveryTask();
	}
	
	private void stopDiscovery() {
		releaseMulticastLock();
		cancelDiscoveryTask();
	}
	
	private void acquireMulticastLock() {
		multicastLock.acquire();
	}
	
	private void releaseMulticastLock() {
		multicastLock.release();	
	}
	
	private void startDiscoveryTask() {		
		discoveryTask = new ServiceDiscoveryTask(new PixiStorageCallback(this));
		
		// Uses the thread pool when supportsExecutor is true, and the default execute otherwise.
		if (DeviceUtil.supportsExecutor()) {
			discoveryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			discoveryTask.execute(); 	
		}
		
		// The timeout is posted anew with each start and removed in cancelDiscoveryTask.
		uiHandler.postDelayed(timeoutRunnable, SCAN_TIMEOUT_MS);
	}
	
	final void cancelDiscoveryTask() {
		// cancel(true) only interrupts the thread, which does not end a blocking socket read, so
		// the socket is closed first.
		if(discoveryTask.socket != null){
			discoveryTask.socket.close();
		}
		
		discoveryTask.cancel(true);
		uiHandler.removeCallbacks(timeoutRunnable);
	}
	
	private void scheduleScan() {
		// A cancelled TimerTask cannot be scheduled again, so each call creates a new one.
		scanTimerTask = new PixiScanTimerTask(this);
		scanTimer.schedule(scanTimerTask, SCAN_INTERVAL_MS, SCAN_INTERVAL_MS);
	}
	
	private void cancelScan() {
		if (scanTimer != null && scanTimerTask != null) {
			// Cancels only the task, leaving scanTimer usable for the next onResume.
			scanTimerTask.cancel();
		}
	}
	
	final void refreshList() {
		if (thingAdapter != null) {
			listView.setFastScrollEnabled(false);
			thingAdapter.notifyDataSetChanged();
			listView.setFastScrollEnabled(true);
		} else {
			// setListAdapter swaps the list from deviceAdapter to this storage adapter.
			thingAdapter = new ChoosePixiStorageAdapter(ChoosePixiActivity.this, context, storageDevices);
			setListAdapter(thingAdapter);
		}
	}
	
	final void pairDevice(String deviceUid, DeviceInfo device) {
		// Replaces any earlier session, so DeviceDataEvent matching and later steps use this
		// device's address.
		pairingSession = new PixiPairingSession(this, deviceUid, device.uuid);
		pairingSession.startPairing();
		
		if (device.connected) {
			// An already connected device has its services requested at once. Otherwise the
			// manager is asked to connect it first.
			requestServices(deviceUid, device.uuid);			
		} else {
			try {							
				mqttManager.connectDevice(deviceUid, device);
			} catch (MqttPersistenceException e) {
				e.printStackTrace();
			} catch (MqttException e) {
				e.printStackTrace();
			}		
		}
	}
	
	final void showPairingResult() {
		String msg = "";
		
		// With no accepted hubs at all, pixi_not_found_1 is shown.
		if (!associatedByUuid.isEmpty()) {
			
			boolean newFirmware = true;
			boolean noService = false;

			// A hub with null firmware sets noService, and the first hub below 2.0.1127 clears
			// newFirmware and ends the loop. For example, "2.0.1200" plus null gives
			// pixi_not_found_3, a null then "1.9.0" gives pixi_not_found, and "1.9.0" alone gives
			// pixi_not_found_2.
			for (Map.Entry<String, AssociatedClass> entry : associatedByUuid.entrySet()) {
				AssociatedClass registry = entry.getValue();
				
				if (registry.firmwareVersion == null) {
					noService = true;
					continue;
				}
				
				if (FileSizeCalculator.isGreaterOrEqual(FileSizeCalculator.parseVersion(registry.firmwareVersion),
						FileSizeCalculator.parseVersion("2.0.1127"))) {
					continue;
				} else {
					newFirmware = false;					
					break;
				}
			}
			
			if (newFirmware) {
				msg = getString(R.string.pixi_not_found_3);
			} else {
				if (noService) {
					msg = getString(R.string.pixi_not_found);									
				} else {
					msg = getString(R.string.pixi_not_found_2);					
				}					
			}
		} else {
			msg = getString(R.string.pixi_not_found_1);
		}
		
		DialogUtils.showMessage(context,
						getString(R.string.pixi_pairing), 
						msg,
						new PixiExitListener(this));
	}
	
	private void addNewDevice(DeviceInfo newDevice) {
		NdLog.logDebug("ChoosePixiActivity", "updateNewDevice(): " + newDevice.name);		
		
		// Devices already active as accessories are not offered again.
		for (Accessory item : AccessoryDeviceManager.devices) {
			if (item.uuid.equals(newDevice.uuid) && item.active) {
				NdLog.logDebug("ChoosePixiActivity", "updateNewDevice(), already connected:" + newDevice.name);
				return;
			}
		}	

		HashMap<String, DeviceInfo> group = discoveredByGroup.get(newDevice.uuid);
		
		if (group == null) {
			group = new HashMap<String, DeviceInfo>();
			// Keyed by address, so a repeated report from the same address replaces the earlier
			// entry.
			group.put(newDevice.address, newDevice);
			discoveredByGroup.put(newDevice.uuid, group);
			
			NdLog.logDebug("ChoosePixiActivity", "updateNewDevice(), add: " + newDevice.name + " / " + newDevice.address);
		} else {
			group.put(newDevice.address, newDevice);
			NdLog.logDebug("ChoosePixiActivity", "updateNewDevice(), update: " + newDevice.name + " / " + newDevice.address);
		}
		
		// Only the first report of each uuid becomes a list row. Later ones only update the group
		// above.
		for (int i = 0; i < discoveredDevices.size(); i++) {
			if (discoveredDevices.get(i).uuid.equals(newDevice.uuid)) {
				return;
			}
		}
		
		discoveredDevices.add(newDevice);
		deviceAdapter.setDevices(discoveredDevices);
	}
	
	final void launchMainScreen() {
		StorageClass item = new StorageClass();
		
		// The main screen is opened on the paired device's address.
		item.uuid = pairingSession.deviceAddress;
		item.storageType = 3;
		item.deviceType = 0x09;
		
		Intent intent = new Intent(ChoosePixiActivity.this, LauncherActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("storage", item);
		bundle.putBoolean("show_connecting", false);
		intent.putExtras(bundle);
		// With both flags, an existing LauncherActivity on the back stack is brought forward
		// rather than a new one started on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(intent);
		// Tells other EventBus subscribers to finish before this activity closes without a
		// transition animation.
		EventBus.getDefault().post(new FinishEvent(""));
		finish();
		overridePendingTransition(0, 0);
	}
	
	final void startAssociateDevice() {
		Intent intent = new Intent(ChoosePixiActivity.this, ChooseAssociateDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("src_device", pairingSession.deviceAddress);
		bundle.putLong("capability", 0x40000);		
		intent.putExtras(bundle);
		// Request code 0 makes onActivityResult go on to launchMainScreen.
		startActivityForResult(intent, 0);
	}
	
	final void handlePairResult(boolean isSuccess) {
		if (isSuccess) {
			String srcUid = pairingSession.deviceAddress;
			String account = pairingSession.deviceId;
			// The hub's uid is the account of the connection whose key is the session's device id.
			String pixiUid = mqttManager.getConnection(account).getAccount();
			int deviceIndex = deviceTable.indexOfDevice(pixiUid);
			
			if (deviceIndex != -1) {
							
				int status = DeviceManager.associatedList.get(deviceIndex).device.model;
				
				// Model 7 asks a yes/no question and model 10 stores the default associations. If
				// the model is anything else or the hub is unknown, no dialog appears.
				if (7 == status) {
					DialogUtils.showConfirm(context,
								getString(R.string.pixi_pairing), 
								getString(R.string.pixi_pair_success),
								getString(R.string.yes),
								getString(R.string.no),
								new PixiPermissionCallback(this));
				} else if (10 == status) {
					saveAssociations(srcUid, pixiUid);
					
					DialogUtils.showMessage(context,
								getString(R.string.pixi_pairing), 
								getString(R.string.join_pixi_succeed),
								new PixiRestartListener(this));
				}
				
			}			
		} else {
			DialogUtils.showMessage(context, 
						getString(R.string.pixi_pairing), 
						getString(R.string.pixi_pair_failed),
						new PixiFinishListener(this));
		}
	}
	
	private void saveAssociations(String srcUid, String destUid) {
		ContentValues cv = new ContentValues();
		cv.put("uuid", srcUid);
		cv.put("associated_device", destUid);
		// Two rows that link the source to the hub for event types "22" and "25", the same types
		// subscribed for fans and LEDs above, both with action type 2.
		cv.put("event_type", "22");
		cv.put("action_type", 2L);
		
		localStore.addOrUpdateAssociatedEvent(cv);
		
		cv = new ContentValues();
		cv.put("uuid", srcUid);
		cv.put("associated_device", destUid);
		cv.put("event_type", "25");
		cv.put("action_type", 2L);
		
		localStore.addOrUpdateAssociatedEvent(cv);
	}
	
	final void connectBrokers() {
		// A hub is skipped unless it is a hub, is wireless and matches targetDeviceUid when one is
		// set.
		for (AssociatedClass registry : DeviceManager.associatedList) {
			if (!registry.device.isHub()) continue;
			if (targetDeviceUid != null && !targetDeviceUid.equals(registry.device.uuid)) continue;
			if (!registry.device.isWireless()) continue;
			
			associatedByUuid.put(registry.device.uuid, registry);
			
			if (registry.firmwareVersion != null) {
				// Only firmware 2.0.1127 or later is reached through the MQTT broker
				if (FileSizeCalculator.isGreaterOrEqual(FileSizeCalculator.parseVersion(registry.firmwareVersion),
						FileSizeCalculator.parseVersion("2.0.1127"))) {					
					MqttConnection connection = mqttManager.createConnection(registry.device.uuid, registry.device.ip, true);
					connection.addListener(mqttListener);
					
					// A connection that is not yet active is only told to connect. It is not
					// subscribed or asked to scan in this pass.
					if (!connection.isActive()) {								
						try {
							NdLog.logDebug("ChoosePixiActivity", "connectMQTTBroker(), create MQTT connection: " + registry.device.name);
							mqttManager.connect(connection, NextDriveApplication.receiverUuid, registry.authToken);
						} catch (MqttException e) {
							Log.w("ChoosePixiActivity", "reason " + e.getReasonCode());
							Log.w("ChoosePixiActivity", "msg " + e.getMessage());
							Log.w("ChoosePixiActivity", "loc " + e.getLocalizedMessage());
							Log.w("ChoosePixiActivity", "cause " + e.getCause());
							Log.w("ChoosePixiActivity", "excep " + e);
							e.printStackTrace();							
						} catch (KeyManagementException e) {
							e.printStackTrace();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						}			
						continue;
					} 
					
					// An already connected, not yet subscribed connection gets its topics and a
					// scan command. The contains check stops a second subscription.
					if (connection.isConnected() && !subscribedConnections.contains(connection)) {							
						subscribeEvents(connection);
						sendScanCommand(connection);
					}
					
					continue;
				} else {
					continue;
				}
			} else {							
				// With unknown firmware, the device info is fetched instead, at most once per IP,
				// and only when an IP is known.
				if (registry.device.ip != null && registry.device.ip.length() != 0) {
					if (!pendingBrokerUuids.contains(registry.device.ip)) {
						pendingBrokerUuids.add(registry.device.ip);
						new PixiDeviceInfoTask(this).execute(registry.device.uuid);							
					} else {
						continue;
					}
				}
			}
		}
	}
	
	final void subscribeEvents(MqttConnection connection) {
		NdLog.logDebug("ChoosePixiActivity", "subscribe():" + connection.getKey());
		
		String[] ledTopics = new String[] {
			connection.getAccount() + "/events",
			connection.getAccount() + "/accessories"
		};
		
		// When reopening for a known device without scanning, events are not needed
		String[] assoTopics = (targetDeviceUid != null && !scanNewDevice
				? new String[] {
					connection.getAccount() + "/accessories"			
				} : new String[] {
					connection.getAccount() + "/events",
					connection.getAccount() + "/accessories"			
				}
		);
		
		try {
			mqttManager.subscribe(connection, assoTopics);
			// Added only when subscribe did not throw, so a failed connection is tried again on a
			// later call.
			subscribedConnections.add(connection);
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
	final void sendScanCommand(MqttConnection connection) {
		// Publishes a scan request to the hub's "account/commands" topic.
		String topic = connection.getAccount() + "/commands";
		String payload = "{\"type\":\"scan\"}";
		
		try {
			mqttManager.publish(connection, topic, payload);
		} catch (MqttPersistenceException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}	
	}
	
	final void requestServices(String deviceUid, String deviceId) {
		// The device's "deviceId/services" topic is subscribed on the connection whose key is
		// deviceUid.
		String[] svrTopics = new String[] {
			deviceId + "/services"
		};
		
		try {
			mqttManager.subscribeByKey(deviceUid, svrTopics);
			// The state advances only if the subscribe did not throw.
			pairingSession.setState(PairingState.SERVICES_RETRIVING);
		} catch (MqttException e) {
			e.printStackTrace();
		}	
	}
	
	private void unsubscribeAll() {
		NdLog.logDebug("ChoosePixiActivity", "unscbscribe()");
		
		for (MqttConnection item : subscribedConnections) {
			if (item != null) {
				// Each subscribed connection stops notifying this activity. Only "/events" is
				// unsubscribed, and "/accessories" stays subscribed.
				item.removeListener(mqttListener);
				NdLog.logDebug("ChoosePixiActivity", "unscbscribe():" + item.getHost() + ", " + item.isConnected());
				
				if (item.isConnected()) {	
					String[] topics = new String[] {
						item.getAccount() + "/events"
					};
					
					try {
						mqttManager.unsubscribe(item, topics);
					} catch (MqttException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		subscribedConnections.clear();
	}
	
	/**
	 * Update scanned device info to local database and Device Manager
	 * 
	 * @param device new device info
	 */
	final void updateDeviceInfo(StorageClass device) {			
		// Each changed field is written on its own, and then the stored entry is replaced by the
		// new object.
		for (int i = 0; i < DeviceManager.associatedList.size(); i++) {
			if (device.uuid.equals(DeviceManager.associatedList.get(i).device.uuid)) {
				if (!device.name.equals(DeviceManager.associatedList.get(i).device.name)) {
					NdLog.logDebug("ChoosePixiActivity", "Device name changed: " + device.name);
					saveDeviceName(device);
				}
				
				if (device.deviceType != DeviceManager.associatedList.get(i).device.deviceType) {
					NdLog.logDebug("ChoosePixiActivity", "Device type changed: " + device.deviceType);		
					saveDeviceType(device);
				}
				
				if (device.capabilityFlag != DeviceManager.associatedList.get(i).device.capabilityFlag) {
					NdLog.logDebug("ChoosePixiActivity", "Device capability_flag changed: " + device.capabilityFlag);
					saveCapabilityFlag(device);
				}
				
				DeviceManager.associatedList.get(i).device = device;									
				break;
			}					
		}

		
		// Every accessory hosted by this device gets the device's network fields copied onto its
		// own associated entry.
		for (int i = 0; i < AccessoryDeviceManager.devices.size(); i++) {
			Accessory item = AccessoryDeviceManager.devices.get(i);
			
			if (device.uuid.equals(item.hostUuid)) {
				int index = DeviceManager.getInstance(context).indexOfDevice(item.uuid);
				if (index != -1) {
					DeviceManager.associatedList.get(index).device.type = device.type;
					DeviceManager.associatedList.get(index).device.port = device.port;	
					DeviceManager.associatedList.get(index).device.priority = device.priority;	
					DeviceManager.associatedList.get(index).device.ip = device.ip;
					DeviceManager.associatedList.get(index).device.ipv6 = device.ipv6;					
				}
			}
		}		
	}
	
	private void saveDeviceName(StorageClass device) {
		ContentValues cv = new ContentValues();
		
		// Only the uuid and the name are written, so other stored columns are left as they are.
		cv.put("uuid", device.uuid);
		cv.put("name", device.name);
		
		deviceTable.addOrUpdateNextDrive(cv);
	}
	
	private void saveDeviceType(StorageClass device) {
		ContentValues cv = new ContentValues();
		
		cv.put("uuid", device.uuid);
		cv.put("device_type", device.deviceType);		
		
		deviceTable.addOrUpdateNextDrive(cv);
	}
	
	private void saveCapabilityFlag(StorageClass device) {
		ContentValues cv = new ContentValues();
		
		cv.put("uuid", device.uuid);
		cv.put("capability_flag", device.capabilityFlag);
		
		deviceTable.addOrUpdateNextDrive(cv);
	}
	
	private void showGroupDialog(HashMap<String, DeviceInfo> groupDevices) {
		ArrayList<String> itemList = new ArrayList<String>();
		ArrayList<String> keyList = new ArrayList<String>();
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// Keys are addresses, used here as connection keys. Only addresses whose connection
		// account matches a known device become dialog items.
		Set<String> keys = groupDevices.keySet();
	    Iterator<String> iter = keys.iterator();
	    
	    while (iter.hasNext()) {
	    	String key = iter.next();
	    	
			DeviceInfo device = groupDevices.get(key);		
			String uuid = mqttManager.getConnection(key).getAccount();
			int index = deviceTable.indexOfDevice(uuid);
			
			if (index != -1) {
				String name = DeviceManager.associatedList.get(index).device.name;
				String signal = String.valueOf(device.signalStrength);
				
				itemList.add(name);
				// keyList is kept parallel to itemList, so the chosen item's index finds its
				// address.
				keyList.add(key);
			}
					
	    }
		
		dialogBuilder.setTitle(R.string.choose_group_device);
		dialogBuilder.setItems(itemList.toArray(new CharSequence[itemList.size()]), 
				new PixiDeviceSelectListener(this, keyList, groupDevices));
		dialogBuilder.show();
	}
	
	/**
	 * Set up by field initializers before onCreate runs, so it is ready for startDiscoveryTask and
	 * the event handlers.
	 */
	Handler uiHandler = new PixiActivityHandler(this);
	
	/**
	 * Posted with SCAN_TIMEOUT_MS delay by startDiscoveryTask.
	 */
	private Runnable timeoutRunnable = new PixiNoDeviceChecker(this);
}

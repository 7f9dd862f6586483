/*
 * Backs up each device whose uuid arrives in the start intent, one at a time, by running a
 * CbuBackupTask for the current device. For each device, backupDevice either uses the device's LAN
 * address directly or places a P2P call and a relay call through the cloud client, which onCreate
 * connects. Progress is shared state: uuids and index pick the device, currentUuid names it, and
 * advance moves on or stops the service after the last one. onDestroy schedules the next backup,
 * hangs up both calls and disconnects the cloud client.
 */
package com.quavofen.ndconnect;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.Date;
import java.util.List;

public class CBUService extends Service {

    private static final String TAG = "CBUService";

	private CloudClientManager cloudClientManager;
	private DeviceManager deviceManager;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Device uuids from the "uuids" extra, backed up in list order.
     */
    private List<String> uuids;
    /**
     * Position in uuids of the device being handled. It is reset to 0 for each new list and is
     * increased only by advance.
     */
    private int index;
    private CbuBackupTask backupTask;
    /**
     * From the "auto" extra. When true, devices whose auto_cbu setting is 0 are skipped.
     */
    private boolean auto;
    private TcpProxyOverUdpCall p2pCall;
    private TcpProxyOverTcpRelayCall relayCall;
    /**
     * Holds pending CallStartRunnable retries. Both hangup methods remove every pending message,
     * so no retry fires after a hangup.
     */
    private Handler handler = new Handler();
    /**
     * Counts consecutive waits for cloud registration. It is reset once the client is registered
     * or a call is hung up.
     */
    private int reconnectAttempts = 0;
    NetworkClient networkClient;
    Context context;
    int p2pCallState;
    int relayCallState;
    String proxyHost;
    String proxyPort;
    /**
     * Cleared when the user closes the notification. After the last device, advance stops the
     * service only while this is false.
     */
    boolean running;
    int p2pFailReason;
    int relayFailReason;
    String currentUuid;
    String selectedPath;
    String cbuBasePath;

	@Override
	public void onCreate() {
		NdLog.logInfo(TAG, "Contacts backup started at " + new Date());
		context = this;
		networkClient = new NetworkClient(context);
		
		deviceManager = DeviceManager.getInstance(context);
		// The device list is filled before any indexOfDevice lookup, so the uuids can be found.
		if (DeviceManager.associatedList.isEmpty()) {
			deviceManager.refresh();
		}
		
		cloudClientManager = CloudClientManager.getInstance(context);
    	// Connect CloudClient
    	cloudClientManager.connectCloudClient();
    	
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		NdLog.logInfo(TAG, "Contacts backup completed at " + new Date());
		// Runs on every destroy, including a user close, so a next backup is always scheduled.
		new AutoBackupScheduler(CBUService.this).scheduleNextBackup();
		hangupP2p();
		hangupRelay();
		cloudClientManager.disconnectCloudClient();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if (action != null) {
				
				if (action.equals("com.quavofen.ndconnect.CANCEL_CBU")) {
					
					NdLog.logWarn(TAG, "User canceled contacts backup.");
					// Cancelling the task does not move index.
					backupTask.cancel(true);
					
				} else if (action.equals("com.quavofen.ndconnect.CLOSE_CBU") ||
						action.equals("com.quavofen.ndconnect.CLEAR_CBU")) {
					
					NdLog.logWarn(TAG, "User close contacts backup notification.");
					if (notificationManager != null) {
						notificationManager.cancel(1);
					}
					running = false;
					stopSelf();
					
				}
				
			} else {
				
				// A start with no action is ignored while a task runs, so uuids and index are not
				// replaced mid-backup.
				if (backupTask != null && backupTask.getStatus() == AsyncTask.Status.RUNNING) {
					NdLog.logWarn(TAG, "Contacts backup already in progress...");
				} else {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						uuids = bundle.getStringArrayList("uuids");
						auto = bundle.getBoolean("auto");
						index = 0;
						// An empty uuids list stops the service at once.
						if (index < uuids.size()) {
							backupDevice(uuids.get(index));
						} else {
							stopSelf();
						}
					} else {
						stopSelf();
					}
				}
				
			}
			
		}
		
		// Not sticky, so the system does not restart the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}
	
	/**
	 * Devices that are not in DeviceManager are skipped. A wireless device that is not stale is
	 * backed up directly at its LAN address. Any other device is reached through a P2P and relay
	 * call on port 80.
	 */
	private void backupDevice(String uuid) {
		// -1 means the uuid is not in DeviceManager's list.
		final int position = deviceManager.indexOfDevice(uuid);
		if (position != -1) {
			currentUuid = uuid;
			// With auto true and auto_cbu 0, the device is skipped even if it is reachable.
			if (auto && !isAutoCbu(uuid)) { // disable auto backup
				NdLog.logWarn(TAG, "Auto CBU of this Plug is disabled...");
				advance();
			} else if (DeviceManager.associatedList.get(position).device.isWireless() && !DeviceManager.associatedList.get(position).device.isStale()) {
				proxyHost = DeviceManager.associatedList.get(position).device.ip;
				proxyPort = String.valueOf(DeviceManager.associatedList.get(position).device.port);
				startCbuTask();
			} else {
				connectDevice(position);
			}
		} else {
			advance();
		}
	}
	
	/**
	 * Moves to the next uuid. For example, with 2 uuids and index 1, index becomes 2, which is not
	 * below 2, so the service stops unless running is set. Skipped devices recurse through
	 * backupDevice and advance.
	 */
	final void advance() {
		index++;
		if (index < uuids.size()) {
			backupDevice(uuids.get(index));
		} else {
			if (!running) {
				stopSelf();
			}
		}
	}
	
	final String getPartition(String uuid) {
		return deviceManager.getStringValue(uuid, "cbu_partition");
	}
	
	final String getDir(String uuid) {
		return deviceManager.getStringValue(uuid, "cbu_dir");
	}
	
	/**
	 * Stores partition and dir under the same keys that getPartition and getDir read back.
	 */
	final void saveConfig(String uuid, String partition, String dir) {
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("cbu_partition", partition);
		values.put("cbu_dir", dir);
		deviceManager.addOrUpdateNextDrive(values);
	}

	private boolean isAutoCbu(String uuid) {
		// Any nonzero auto_cbu value enables auto backup.
		return (deviceManager.getIntValue(uuid, "auto_cbu") != 0);
	}
	
	final void startCbuTask() {
		backupTask = new CbuBackupTask(this);
		// The thread-pool executor lets this task run alongside other AsyncTasks instead of
		// queueing behind them.
		backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	//-----------------//
	// Begin P2P/RELAY //
	//-----------------//
	
	private void connectDevice(int position) {
		callDevice(position, p2pCallback, relayCallback, 80);
	}
	
	/**
	 * Places the P2P and relay calls to the device at the given list position, once the cloud
	 * client reports state 4. Until then it re-posts itself every 3 s.
	 */
	final void callDevice(int position, TcpProxyOverUdpCallCallback p2pCallback, TcpProxyOverTcpRelayCallCallBack relayCallback, int port) {
		if (cloudClientManager.getState() != 4) {
			reconnectAttempts++;
			// Attempts 1 to 4 only wait. The 5th, 10th and so on also force a reconnect.
			if (reconnectAttempts % 5 == 0) {
        		NdLog.logInfo(TAG, "Try to reconnect LinkNextCloudClient...");
        		cloudClientManager.reconnectCloudClient();
			}
			NdLog.logWarn(TAG, "LinkNextCloudClient is not yet registered! Waiting...");
            handler.postDelayed(new CallStartRunnable(CBUService.this, position, p2pCallback, relayCallback, port), 3000L);
        } else {
    		NdLog.logInfo(TAG, "LinkNextCloudClient is registered.");
    		reconnectAttempts = 0;
    		// A call is created only when its callback is given and none exists yet. Retries never
    		// open a second call, and P2P and relay can both be active at once.
    		if (p2pCallback != null && p2pCall == null) {
    			NdLog.logInfo(TAG, "Calling P2P: " + DeviceManager.associatedList.get(position).device.uuid);
    	        p2pCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), port);
    	        p2pCall.setCallback(p2pCallback);
    			p2pCall.call(DeviceManager.associatedList.get(position).device.uuid, DeviceManager.associatedList.get(position).authToken);
    		}
    		if (relayCallback != null && relayCall == null) {
    			NdLog.logInfo(TAG, "Calling Relay: " + DeviceManager.associatedList.get(position).device.uuid);
    			relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), port);
    	        relayCall.setCallback(relayCallback);
	            relayCall.call(DeviceManager.associatedList.get(position).device.uuid, DeviceManager.associatedList.get(position).authToken);
    		}
        }
	}
	
	/**
	 * Hangs up the P2P call
	 */
	final void hangupP2p() {
		reconnectAttempts = 0;
		handler.removeCallbacksAndMessages(null);
		if (p2pCall != null) {
			NdLog.logInfo(TAG, "hangupP2P()");
			// The call is destroyed in the background. The field is cleared at once, so the next
			// callDevice can create a fresh call.
			new UdpCallDestroyTask(CBUService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
			p2pCall = null;
		}
	}
	
	public void hangupRelay() {
		reconnectAttempts = 0;
		handler.removeCallbacksAndMessages(null);
		if (relayCall != null) {
			NdLog.logInfo(TAG, "hangupRelay()");
			new RelayCallDestroyTask(CBUService.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}
	
	/**
	 * P2P CallbackHandler
	 */
    private TcpProxyOverUdpCallCallback p2pCallback = new P2pCallStateCallback(this);

	/***
	 * Relay CallbackHandler
     */
    private TcpProxyOverTcpRelayCallCallBack relayCallback = new RelayCallStateCallback(this);

	//---------------//
	// End P2P/RELAY //
	//---------------//

}

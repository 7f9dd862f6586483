/*
 * Backs up photos to the devices named by the "uuids" extra, one uuid at a time, with currentIndex
 * marking the current one. startBackupForUuid either skips a uuid through moveToNextUuid or starts
 * work on it. moveToNextUuid walks on and stops the service after the last uuid unless running is
 * set. A wireless, non-stale device gets an UploadTask straight away. Any other device is reached
 * by P2P and relay calls through the cloud client, waiting in 3000 ms steps until the client
 * reports state 4. The client connects in onCreate and is disconnected in onDestroy after both
 * calls are hung up.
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
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.Date;
import java.util.List;

public class PBUService extends Service{
	int photoCount;
	int doneCount;
	int p2pCallState;
	int relayCallState;
	/* State */ 
	boolean running;
	
	/* The context of the service */
	Context context;

	/* Handler for delayed reconnect attempts */
	private Handler handler = new Handler();

	/* Notification */
	NotificationManager notificationManager;
	NotificationCompat.Builder notificationBuilder;
	
	/* Settings and store */
	NetworkClient settingsStore;
	DeviceManager plugManager;
	String currentUuid;
	String backupPath;
	String backupTitle;

	/**
	 * Set only on the direct wireless path, to the device's ip and its port as a string, before
	 * the UploadTask starts.
	 */
	String deviceKey;
	String deviceId;
	
	/* Backup task */
	private UploadTask backupTask;
	
	/* Devices queued for backup */
	private List<String> uuidList;
	private int currentIndex;
	/**
	 * From the "auto" extra; when true, startBackupForUuid checks the device's stored conditions
	 * before backing up.
	 */
	private boolean autoMode;
	
	/* Cloud client */
	private CloudClientManager cloudClientManager;
	
	/* Reconnect attempts and active calls */
	private int retryCount = 0;
	/**
	 * Non-null while a call exists; tryCallPlug makes a new call only when its field is null, and
	 * the hangup methods clear it.
	 */
	private TcpProxyOverUdpCall p2pCall;
	private TcpProxyOverTcpRelayCall relayCall;
	@Override
	public void onCreate() {
		
		NdLog.logInfo("PBUService", "Photo backup started at " + new Date());
		context = this;

		settingsStore = new NetworkClient(context);
		
		/* Initialize the plug manager */
		plugManager = DeviceManager.getInstance(context);
		// associatedList is static and shared, so it is refreshed only when empty; later steps
		// look devices up by index in it.
		if (DeviceManager.associatedList.isEmpty()) {
			plugManager.refresh();
		}
		
		cloudClientManager = CloudClientManager.getInstance(context);
		cloudClientManager.connectCloudClient();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		NdLog.logInfo("PBUService", "Photo backup completed at " + new Date());
		// Both hangups also drop every pending retry runnable, so no call is placed after the
		// service is gone.
		hangupP2P();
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
			String action = intent.getAction();
			
			if (action != null) {
				if (action.equals("com.quavofen.ndconnect.CANCEL_PBU")) {
					NdLog.logWarn("PBUService", "User canceled photo backup.");
					// The flag stops the upload loop; the task itself skips its remaining steps.
					settingsStore.setUploadCancelled(true);
					backupTask.cancel(true);
				} else if (action.equals("com.quavofen.ndconnect.CLOSE_PBU") || action.equals("com.quavofen.ndconnect.CLEAR_PBU")) {
					NdLog.logWarn("PBUService", "User close photo backup notification.");
					if(notificationManager!=null)
						notificationManager.cancel(2);
					running = false;
					stopSelf();
				}
			} else {
				
				// One batch at a time: a start intent with no action that arrives while the
				// UploadTask is RUNNING is logged and dropped, and its uuids are not queued.
				if(null!=backupTask&&backupTask.getStatus()==AsyncTask.Status.RUNNING){
					NdLog.logWarn("PBUService", "Photo backup already in progress...");
				}else{
					Bundle extras = intent.getExtras();
					if (extras != null) {
						uuidList = extras.getStringArrayList("uuids");
						autoMode = extras.getBoolean("auto");
						currentIndex = 0;
						
						if(currentIndex<uuidList.size()){
							startBackupForUuid(uuidList.get(currentIndex));
						}else{
							stopSelf();
						}
					} else{
						/* Error case. */
						stopSelf();
					}
				}
			}
		}

		return START_NOT_STICKY;
	}

	private void startBackupForUuid(String uuid){
		// -1 means the uuid is not among the associated devices, so that uuid is skipped.
		int index = plugManager.indexOfDevice(uuid);
		if (index != -1) {
			currentUuid = uuid;

			// Manual runs skip these checks. In auto mode the first failing condition, in the
			// order HDD, auto_pbu, Wi-Fi only, charging only, moves on to the next uuid.
			if(autoMode){
				if(!DeviceManager.associatedList.get(index).device.isHdd()){
					NdLog.logWarn("PBUService", "This Plug is not connected with HDD...");
					moveToNextUuid();
					return;
				}
				if(!isAutoPbuEnabled(uuid)){
					NdLog.logWarn("PBUService", "Auto PBU of this Plug is disabled...");
					moveToNextUuid();
					return;
				}
				if(isWifiOnly(uuid)&&!isOnWifi()){
					NdLog.logWarn("PBUService", "We are not Wi-Fi...");
					moveToNextUuid();
					return;
				}
				if(isChargingOnly(uuid)&&!isCharging()){
					NdLog.logWarn("PBUService", "We are not charging...");
					moveToNextUuid();
					return;
				}
			}
			
			// A wireless device that is not stale is backed up directly at its ip and port; any
			// other device gets P2P and relay calls instead, and no UploadTask is started here.
			if (DeviceManager.associatedList.get(index).device.isWireless() && !DeviceManager.associatedList.get(index).device.isStale()) {
                deviceKey = DeviceManager.associatedList.get(index).device.ip;
                deviceId = String.valueOf(DeviceManager.associatedList.get(index).device.port);
				startBackupTask();
			} else {
				connectCallsForPlug(index);
			}
		}else{
			moveToNextUuid();
		}
	}

	/**
	 * Recursive with startBackupForUuid, since each skipped device calls back in here. For uuids
	 * [a, b, c] in auto mode with a and b lacking an HDD, the index goes 0, 1, 2 within one call
	 * chain and c is backed up.
	 */
	final void moveToNextUuid(){
		currentIndex++;
		if(currentIndex<uuidList.size()){
			startBackupForUuid(uuidList.get(currentIndex));
		}else{
			// We finish.
			if(!running){
				stopSelf();
			}
		}
	}

	final String getPartition(String uuid){
		return plugManager.getStringValue(uuid, "pbu_partition");
	}
	
	final String getBackupDir(String uuid){
		return plugManager.getStringValue(uuid, "pbu_dir");
	}
		
	final void savePbuSettings(String uuid, String path, String dir) {
		ContentValues values= new ContentValues();
		values.put("uuid", uuid);
		values.put("pbu_partition", path);
		values.put("pbu_dir", dir);
		plugManager.addOrUpdateNextDrive(values);
	}

	private boolean isAutoPbuEnabled(String uuid) {
		return plugManager.getIntValue(uuid, "auto_pbu") != 0;
	}
	
	private boolean isWifiOnly(String uuid) {
		return plugManager.getIntValue(uuid, "auto_pbu_wifi_only") != 0;
	}
	
	private boolean isChargingOnly(String uuid) {
		return plugManager.getIntValue(uuid, "auto_pbu_charging_only") != 0;
	}
	
	private boolean isOnWifi(){
		return ConnectivityUtil.isWifiConnected(context);
	}
	
	private boolean isCharging(){
		return AppUtil.isCharging(context);
	}
	
	final void startBackupTask() {
		// A fresh UploadTask each time, since an AsyncTask instance can run only once; the thread
		// pool lets it run alongside other AsyncTasks instead of queuing behind them.
		backupTask = new UploadTask(this);		
		backupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private final int RECONNECT_DELAY = 3000;
	private void connectCallsForPlug(int index){
		tryCallPlug(index,p2pCallback,relayCallback,80);
	}
	final void tryCallPlug(final int index, final TcpProxyOverUdpCallCallback p2pCallback, final TcpProxyOverTcpRelayCallCallBack relayCallback, final int localPort){
		/* LinkNext Cloud client registered or not */
		if (cloudClientManager.getState() != 4) {
			// Every fifth consecutive wait forces a reconnect: with the 3000 ms delay, attempts 5,
			// 10, 15 and so on come about every 15 seconds.
			retryCount++;
			if (retryCount % 5 == 0) {
				NdLog.logInfo("PBUService",
						"Try to reconnect LinkNextCloudClient...");
				cloudClientManager.reconnectCloudClient();
			}
			NdLog.logWarn("PBUService",
					"LinkNextCloudClient is not yet registered! Waiting...");
			// Reposts the same index, callbacks and port, so the check repeats until the client is
			// ready or a hangup removes the pending runnable.
			handler.postDelayed(new ServiceStartRunnable(this,index,p2pCallback,relayCallback,localPort),
					RECONNECT_DELAY);
		} else {

			NdLog.logInfo("PBUService", "LinkNextCloudClient is registered.");
			// Once registered, the wait counter restarts, and both calls go to the same device
			// uuid with its authToken; the null checks keep a repeated tryCallPlug from placing a
			// second call of either kind.
			retryCount = 0;

			/* Call to the server to set up P2P communication */
			if (null != p2pCallback&&null==p2pCall) {
				NdLog.logInfo("PBUService",
						"Calling P2P: "
								+ DeviceManager.associatedList.get(index).device.uuid);
				p2pCall = new TcpProxyOverUdpCall(
						cloudClientManager.getCloudClient(),localPort);
				p2pCall.setCallback(p2pCallback);
				p2pCall.call(DeviceManager.associatedList.get(index).device.uuid,
						DeviceManager.associatedList.get(index).authToken);
			}

			/* Call to the server to set up Relay communication */
			if (null != relayCallback&&null==relayCall) {
				NdLog.logInfo("PBUService",
						"Calling Relay: "
								+ DeviceManager.associatedList.get(index).device.uuid);
				relayCall = new TcpProxyOverTcpRelayCall(
						cloudClientManager.getCloudClient(),localPort);
				relayCall.setCallback(relayCallback);
				relayCall.call(DeviceManager.associatedList.get(index).device.uuid,
						DeviceManager.associatedList.get(index).authToken);
			}
		}
	}
	
	final void hangupP2P() {
		retryCount = 0;
		// A null token removes every runnable on this handler, including retries queued for either
		// call kind.
		handler.removeCallbacksAndMessages(null);
		if (null != p2pCall) {
			NdLog.logInfo("PBUService", "hangupP2P()");
			// Teardown runs on a background thread while the field is cleared at once, so
			// tryCallPlug may place a new call straight away; hangupRelay follows the same
			// pattern.
			new PbuDestroyUdpCallTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
			p2pCall = null;
		}
	}

	/**
	 * Like hangupP2P, this also cancels all pending retries, including those for P2P.
	 */
	public void hangupRelay() {
		retryCount = 0;
		handler.removeCallbacksAndMessages(null);
		if (null != relayCall) {
			NdLog.logInfo("PBUService", "hangupRelay()");
			new PbuDestroyRelayCallTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}
	
	/* P2P declaration */
		private TcpProxyOverUdpCallCallback p2pCallback = new PbuP2pCallStateCallback(this);
	/* Relay declaration */
		private TcpProxyOverTcpRelayCallCallBack relayCallback = new PbuRelayCallStateCallback(this);
}

package com.quavofen.ndconnect.instantupload;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.AssociatedClass;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.provider.FileEntry;
import com.quavofen.ndconnect.provider.MediaFile;
import com.quavofen.ndconnect.util.AppUtil;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.FileUtil;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the camera photos taken since the last uploaded one (column auto_pbu_last_id) to the
 * photo backup folder of the device whose uuid comes in the extra "uuid". A device on the LAN is
 * reached directly; any other through the cloud P2P and relay calls on local port 80.
 */
public class InstantUploadService extends Service {
	/* Device API client */
	NetworkClient connection;
	/* Device uuid, host and port of the upload */
	String gatewayId;
	String userName;
	String password;
	/* The phone's media store is read through this context */
	Context database;
	/* Source of the media filter (the last uploaded photo id) */
	InstantUploadService settings = this;
	/* Storage name and backup folder resolved by the task */
	String storagePath;
	String backupFolder;

	private DeviceManager deviceManager;
	private CloudClientManager cloudClientManager;
	private PowerManager.WakeLock wakeLock;
	private InstantUploadTask uploadTask;
	private TcpProxyOverUdpCall p2pCall;
	private TcpProxyOverTcpRelayCall relayCall;
	private int failedCalls;
	/** Devices whose start came while another upload ran; each gets its turn after it. */
	private final List<String> waiting = new ArrayList<String>();
	private final Handler handler = new Handler();

	@Override
	public void onCreate() {
		super.onCreate();
		database = this;
		connection = new NetworkClient(this);
		deviceManager = DeviceManager.getInstance(this);
		if (DeviceManager.associatedList.isEmpty()) {
			deviceManager.refresh();
		}
		cloudClientManager = CloudClientManager.getInstance(this);
		cloudClientManager.connectCloudClient();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		cloudClientManager.disconnectCloudClient();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (uploadTask != null || gatewayId != null) {
			NdLog.logWarn("InstantUploadService", "Instant upload already in progress...");
			if (intent != null && !waiting.contains(intent.getStringExtra("uuid"))) {
				waiting.add(intent.getStringExtra("uuid"));
			}
			return START_NOT_STICKY;
		}
		final int index = intent == null ? -1 : deviceManager.indexOfDevice(intent.getStringExtra("uuid"));
		if (index == -1) {
			startNextOrStop();
			return START_NOT_STICKY;
		}
		final AssociatedClass associated = DeviceManager.associatedList.get(index);
		// the auto backup's own conditions, as PBUService checks them for an automatic run
		if ((deviceManager.getIntValue(associated.device.uuid, "auto_pbu_wifi_only") != 0 && !ConnectivityUtil.isWifiConnected(this))
				|| (deviceManager.getIntValue(associated.device.uuid, "auto_pbu_charging_only") != 0 && !AppUtil.isCharging(this))) {
			NdLog.logWarn("InstantUploadService", "Instant upload waits for Wi-Fi or charging...");
			startNextOrStop();
			return START_NOT_STICKY;
		}
		gatewayId = associated.device.uuid;
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ndconnect:InstantUpload");
		wakeLock.acquire();
		if (associated.device.isWireless() && !associated.device.isStale()) {
			userName = associated.device.ip;
			password = String.valueOf(associated.device.port);
			startUploadTask();
		} else {
			callDevice(associated);
		}
		return START_NOT_STICKY;
	}

	private void startUploadTask() {
		if (uploadTask == null) {
			uploadTask = new InstantUploadTask(this);
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Waits until the cloud client is registered (state 4), then places both calls; the first one
	 * in call points the upload at its local proxy port, and the service stops when both fail.
	 */
	private void callDevice(final AssociatedClass associated) {
		if (cloudClientManager.getState() != 4) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					callDevice(associated);
				}
			}, 3000);
			return;
		}
		p2pCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), 80);
		p2pCall.setCallback(new TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback() {
			@Override
			public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state) {
				if (state == 5) {
					onProxyReady(call.getProxyServerPort());
				} else if (state == 6) {
					onCallFailed();
				}
			}

			@Override
			public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int reason) {
				NdLog.logWarn("InstantUploadService", "P2P action " + action + " failed: " + reason);
			}
		});
		p2pCall.call(associated.device.uuid, associated.authToken);
		relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), 80);
		relayCall.setCallback(new TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack() {
			@Override
			public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
				if (state == 3) {
					onProxyReady(call.getProxyServerPort());
				} else if (state == 4) {
					onCallFailed();
				}
			}

			@Override
			public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {
				NdLog.logWarn("InstantUploadService", "Relay action " + action + " failed: " + reason);
			}
		});
		relayCall.call(associated.device.uuid, associated.authToken);
	}

	private void onProxyReady(int proxyPort) {
		if (uploadTask == null) {
			userName = "localhost";
			password = String.valueOf(proxyPort);
			startUploadTask();
		}
	}

	/** When both calls have failed and no upload started, the device can't be reached: the service gives up. */
	private void onCallFailed() {
		if (uploadTask == null && ++failedCalls == 2) {
			NdLog.logWarn("InstantUploadService", "Device not reachable: " + gatewayId);
			closeConnection();
			releaseWakeLock();
			startNextOrStop();
		}
	}

	final String getBackupFolder(String uuid) {
		return deviceManager.getStringValue(uuid, "pbu_dir");
	}

	final String getStorageId(String uuid) {
		return deviceManager.getStringValue(uuid, "pbu_partition");
	}

	final void saveBackupLocation(String uuid, String storageId, String folder) {
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("pbu_partition", storageId);
		values.put("pbu_dir", folder);
		deviceManager.addOrUpdateNextDrive(values);
	}

	/**
	 * The id of the last photo uploaded to this device; the switch for auto backup sets it to the
	 * newest photo, so only photos taken later are uploaded.
	 */
	final long getMediaFilter() {
		return deviceManager.getLongValue(gatewayId, "auto_pbu_last_id");
	}

	/**
	 * Camera photos with an id above sinceId, oldest first, so marking each one uploaded moves the
	 * filter forward in order.
	 */
	final List<MediaFile> queryPhoneMediaList(Context db, long sinceId) {
		final List<MediaFile> list = new ArrayList<MediaFile>();
		for (final FileEntry entry : FileUtil.queryCameraPhotosSince(db, sinceId)) {
			final MediaFile mediaFile = new MediaFile();
			mediaFile.id = entry.mediaId;
			mediaFile.name = entry.name;
			mediaFile.path = entry.path;
			mediaFile.size = entry.size;
			mediaFile.type = entry.type;
			list.add(mediaFile);
		}
		return list;
	}

	final void markUploaded(String uuid, long mediaId) {
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("auto_pbu_last_id", mediaId);
		deviceManager.addOrUpdateNextDrive(values);
	}

	final void closeConnection() {
		if (p2pCall != null) {
			new UdpProxyDestroyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
			p2pCall = null;
		}
		if (relayCall != null) {
			new TcpRelayProxyDestroyTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
			relayCall = null;
		}
	}

	final void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	final void onUploadTaskFinished() {
		NdLog.logInfo("InstantUploadService", "Instant upload finished for " + gatewayId);
		startNextOrStop();
	}

	/** Starts the upload of the next waiting device, or stops the service when none waits. */
	private void startNextOrStop() {
		gatewayId = null;
		uploadTask = null;
		failedCalls = 0;
		if (waiting.isEmpty()) {
			stopSelf();
		} else {
			onStartCommand(new Intent().putExtra("uuid", waiting.remove(0)), 0, 0);
		}
	}
}

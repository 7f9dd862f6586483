/*
 * Keeps one process-wide cloud client alive while callers hold connect requests, and rebuilds it
 * when the device's network changes. connectCloudClient and disconnectCloudClient keep a count: a
 * connect builds a client only when none exists, and only the disconnect that brings the count to
 * zero destroys it. The connectivity receiver and reconnectCloudClient force the count for a
 * moment so they can tear down or rebuild the client without losing it. The client's callbacks
 * record its state and ask for device status once it is REGISTERED. They also turn base64
 * service-discovery payloads into ServiceDiscoveryEvent posts on the default EventBus.
 */
package com.quavofen.cloudclient;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import de.greenrobot.event.EventBus;

import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.NextDriveApplication;
import com.quavofen.ndconnect.util.DeviceUtil;
import com.quavofen.ndconnect.util.NdLog;

public class CloudClientManager extends BroadcastReceiver{
	
	private static final String TAG = "CloudClientManager";
	
	private static CloudClientManager mInstance = null;
	private static Context mContext;
	private String mSignalingDNS = "signaling.nextdrive.io";
	/**
	 * Last state reported by the current client; it is reset to CLIENT_STATE_DISCONNECTED when
	 * that client is torn down, and getDeviceStatus checks it for CLIENT_STATE_REGISTERED.
	 */
	int mCloudClientState;
	/**
	 * Set to null as soon as a teardown is scheduled, so the callback's identity check can tell a
	 * dropped client's late reports from the current client's.
	 */
	public static LinkNextCloudClient mCloudClient;
	/**
	 * Together with mNetworkType, this holds the last connectivity seen, so repeated broadcasts
	 * for the same network don't trigger a rebuild.
	 */
	private boolean mIsNetworkConnected;
	private int mNetworkType;
	// number of outstanding connect requests; the client is destroyed when it drops to zero
	private int mCounter;

	private CloudClientManager() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		this.mSignalingDNS = sp.getString("signaling_dns", "signaling.nextdrive.io");
	}

	/**
	 * The constructor reads preferences through mContext, so the context is stored first; only the
	 * context from the first call is used.
	 */
	public static CloudClientManager getInstance(Context context) {
		if (mInstance == null) {
			mContext = context.getApplicationContext();
			mInstance = new CloudClientManager();
		}
		return mInstance;
	}

	public void registerNetworkChangeReceiver() {
		NdLog.logDebug(TAG, "registerNetworkChangeReceiver()");
		mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void unregisterNetworkChangeReceiver() {
		NdLog.logDebug(TAG, "unregisterNetworkChangeReceiver()");
		// unregisterReceiver throws IllegalArgumentException when this receiver isn't registered,
		// so a second call only prints a stack trace.
		try {
			mContext.unregisterReceiver(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Example: Wi-Fi connects while mIsNetworkConnected is false, so the client is rebuilt;
		// mobile data then becomes active, the type differs and it is rebuilt again; another
		// broadcast for the same type changes nothing.
		if (intent != null && intent.getExtras() != null) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = manager.getActiveNetworkInfo();
			if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
				if (mIsNetworkConnected == false) {
					NdLog.logInfo(TAG, "Network " + ni.getTypeName() + " connected");
					mIsNetworkConnected = true;
					mNetworkType = ni.getType();
					reconnectCloudClient();
				} else {
					if (mNetworkType != ni.getType()) {
						NdLog.logInfo(TAG, "Network " + ni.getTypeName() + " connected");
						mNetworkType = ni.getType();
						reconnectCloudClient();
					}
				}
			} else {
				// Only a broadcast reporting no connectivity at all, after a connected one, tears
				// the client down.
				if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE) && mIsNetworkConnected == true) {
					NdLog.logWarn(TAG, "There's no network connectivity");
					mIsNetworkConnected = false;
					// The client is torn down without consuming an outstanding connect request.
					int count = mCounter;
					// Example: with 3 outstanding connects the count becomes 1, the disconnect
					// drops it to 0 and destroys the client, and 3 is put back so those callers'
					// later disconnects still balance.
					mCounter = 1;
					disconnectCloudClient();
					mCounter = count;
				}
			}
		}
	}
	
	public LinkNextCloudClient getCloudClient() {
		return mCloudClient;
	}

    public void connectCloudClient() {
    	mCounter++;
    	NdLog.logDebug(TAG, "mCounter:" + mCounter);
    	// Construction must happen on a thread with a Looper, because LinkNextCloudClient creates
    	// its Handler there and delivers every callback on that thread.
    	if (mCloudClient == null) {
    		NdLog.logInfo(TAG, "connectCloudClient()");
    		mCloudClient = new LinkNextCloudClient(this.mSignalingDNS, 443);
    		mCloudClient.setCallback(cloudClientCallback);
    		mCloudClient.start(LinkNextCloudClient.CLOUD_CLIENT_ROLE_APP_CLIENT, NextDriveApplication.authToken);
    	}
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void disconnectCloudClient() {
		mCounter--;
    	NdLog.logDebug(TAG, "mCounter:" + mCounter);
    	// Any other count, including a negative one after more disconnects than connects, leaves
    	// the client untouched.
    	if (mCounter == 0) {
    		if (mCloudClient != null) {
    			NdLog.logInfo(TAG, "disconnectCloudClient()");
    	        // destroy runs on a background thread so the native teardown doesn't block the
    	        // caller; from Honeycomb on, plain execute would queue it on the shared serial
    	        // executor.
    	        if(DeviceUtil.isHoneycombOrLater()) {
    	        	new AsyncTask<LinkNextCloudClient, Void, Void>() {
    	    			@Override
    	    			protected Void doInBackground(LinkNextCloudClient... c) {
    	    				c[0].destroy();
    	    				return null;
    	    			}
    	    	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCloudClient);
    	        } else {
        	        new AsyncTask<LinkNextCloudClient, Void, Void>() {
        				@Override
        				protected Void doInBackground(LinkNextCloudClient... c) {
        					c[0].destroy();
        					return null;
        				}
        		    }.execute(mCloudClient);
    	        }
    	    	// Cleared before the background destroy finishes, so a new connect can build a
    	    	// fresh client and reports from the old one fail the identity check in the
    	    	// callback.
    	    	mCloudClient = null;
    	    	mCloudClientState = LinkNextCloudClient.CLIENT_STATE_DISCONNECTED;
    		}
    	}
    }

	/**
	 * Also builds a client when none existed, since the connect below creates one whatever the
	 * saved count was.
	 */
	public void reconnectCloudClient() {
		// Forcing the count to 1 makes the disconnect below reach 0 and destroy the client; the
		// connect then creates a new one, and the count of outstanding connects is put back.
		int count = mCounter;
		mCounter = 1;
		disconnectCloudClient();
		connectCloudClient();
		mCounter = count;
	}

    public int getState() {
    	return mCloudClientState;
    }

    private LinkNextCloudClient.LinkNextCloudClientCallback cloudClientCallback = new LinkNextCloudClient.LinkNextCloudClientCallback() {
		@Override
		public void ClientStateChangedCallback(final LinkNextCloudClient cloudClient, int state) {
			// Reports from a client already dropped are ignored, so they can't overwrite
			// mCloudClientState.
			if(cloudClient != mCloudClient) {
				NdLog.logWarn(TAG, "This maybe an old LinkNextCloudClient StateChangedCallback, skip it...");
			} else {
				mCloudClientState = state;
				NdLog.logInfo(TAG, "ClientStateChangedCallback state: " + state);
				switch(state)
				{
				case LinkNextCloudClient.CLIENT_STATE_REGISTERED:
					getDeviceStatus();
					break;
				}
			}
		}

		@Override
		public void ClientActionFailedCallback(LinkNextCloudClient cloudClient, int action, int failedReason) {
			NdLog.logWarn(TAG, "ClientActionFailedCallback action: " + action + " failedReason: " + failedReason);
		}

		@Override
		public void ClientEventCallback(LinkNextCloudClient cloudClient, int event, Object data) {
			NdLog.logInfo(TAG, "ClientEventCallback event: " + event);	
			switch(event)
			{
			case LinkNextCloudClient.CLIENT_EVENT_DEVICE_STATUS:
				if(data instanceof DeviceStatus) {
					DeviceStatus status = (DeviceStatus)data;	
					if(status.type == DeviceStatus.TYPE_STATUS_CODE) {
						if(status.statusCode == DeviceStatus.CODE_NOT_FOUND) {
							NdLog.logWarn(TAG, "Device status not found");
						}
					} else if(status.type == DeviceStatus.TYPE_LINKNEXT_SERVICE_DISCOVERY) {
						NdLog.logDebug(TAG, "Device uuid " + status.uuid + " status in base64 " + status.statusString);
						
						// Base64.decode throws IllegalArgumentException on malformed input, which
						// would propagate out of this callback.
						byte[] status_bytes = Base64.decode(status.statusString, Base64.NO_WRAP);
			
						EventBus.getDefault().post(new ServiceDiscoveryEvent(status_bytes));
				
					}
				}
				break;
				
			}
		}
	};
    
	public void getDeviceStatus(){
		NdLog.logDebug(TAG, "getDeviceStatus()");
		this.getDeviceStatus("all");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void getDeviceStatus(final String deviceId) {
        if(DeviceUtil.isHoneycombOrLater()) {
        	new AsyncTask<String, Void, Void>() {
    			@Override
    			protected Void doInBackground(String... c) {
    				// Runs on a worker thread, so the state and client can change between this
    				// check and the request.
    				if(mCloudClientState == LinkNextCloudClient.CLIENT_STATE_REGISTERED
    						&& DeviceManager.associatedList.size()>0) {
						String d = null;
						if(c[0].equals("all")) {
	    					for (int i=0; i<DeviceManager.associatedList.size(); i++) {
	    						if((DeviceManager.associatedList.get(i).device.uuid !=null) && (DeviceManager.associatedList.get(i).device.model != 9)){
	    							if(d == null){
	    								NdLog.logDebug(TAG, "add:"+DeviceManager.associatedList.get(i).device.name);
	    								d = DeviceManager.associatedList.get(i).device.uuid;
	    							}else{
	    								NdLog.logDebug(TAG, "add:"+DeviceManager.associatedList.get(i).device.name);
	    								d += ":"+ DeviceManager.associatedList.get(i).device.uuid;
	    							}
	    						}
		    				}    						
						}else{   
							d = c[0];
						}
	    				if(mCloudClient != null) {
	    					if(d!=null) {
	    						NdLog.logDebug(TAG, d);
	    						mCloudClient.getDeviceStatus(d);
	    					} else {
	    						NdLog.logDebug(TAG, "No NextDrive device in list.");
	    					}
	    				} else {
	    					NdLog.logDebug(TAG, "LinkNextCloudClient is null.");
	    				}
					}
    				return null;
    			}
    	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, deviceId);
        } else {
        	new AsyncTask<String, Void, Void>() {
    			@Override
    			protected Void doInBackground(String... c) {
    				if(mCloudClientState == LinkNextCloudClient.CLIENT_STATE_REGISTERED
    						&& DeviceManager.associatedList.size()>0) {
						String d = null;
						if(c[0].equals("all")) {
	    					for (int i=0; i<DeviceManager.associatedList.size(); i++) {
	    						if((DeviceManager.associatedList.get(i).device.uuid !=null) && (DeviceManager.associatedList.get(i).device.model != 9)){
	    							if(d == null){
	    								NdLog.logDebug(TAG, "add:"+DeviceManager.associatedList.get(i).device.name);
	    								d = DeviceManager.associatedList.get(i).device.uuid;
	    							}else{
	    								NdLog.logDebug(TAG, "add:"+DeviceManager.associatedList.get(i).device.name);
	    								d += ":"+ DeviceManager.associatedList.get(i).device.uuid;
	    							}
	    						}
		    				}    						
						}else{   
							d = c[0];
						}
	    				if(mCloudClient != null) {
	    					if(d!=null) {
	    						NdLog.logDebug(TAG, d);
	    						mCloudClient.getDeviceStatus(d);
	    					} else {
	    						NdLog.logDebug(TAG, "No NextDrive device in list.");
	    					}
	    				} else {
	    					NdLog.logDebug(TAG, "LinkNextCloudClient is null.");
	    				}
					}
    				return null;
    			}
    	    }.execute(deviceId);
        }
	}

	public String getSignalingDNS() {
		return mSignalingDNS;
	}

	/**
	 * commit writes synchronously and reports success; a running client keeps its old host, and
	 * the new one applies when connectCloudClient next builds a client.
	 */
	public void setSignalingDNS(String dns) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		boolean commitSuccess = sp.edit().putString("signaling_dns", dns).commit();
		if (commitSuccess) {
			mSignalingDNS = dns;
		}
	}

	/**
	 * Non-static, so each event holds a reference to the manager; it carries the decoded
	 * service-discovery bytes.
	 */
	public class ServiceDiscoveryEvent {
		
		public final byte[] data;
		
		public ServiceDiscoveryEvent(byte[] data) {
			this.data = data;
		}

	}
}

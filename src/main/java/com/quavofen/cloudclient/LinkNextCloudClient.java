/*
 * Java face of a native signaling client. The constructor creates the native side for a server
 * address and port, and start begins a session in a given role with a token. getDeviceStatus and
 * destroy forward to native calls. The private callback methods post runnables through a Handler
 * created in the constructor, so the listener set by setCallback runs on the constructing thread,
 * one report at a time. The native libraries load when the class is first initialized.
 */
package com.quavofen.cloudclient;

import android.os.Handler;
import android.os.Message;

public class LinkNextCloudClient {
	private long mNativeObject = 0;
	private String mServerAddress;
	private int mServerPort;
	LinkNextCloudClientCallback mCloudClientCallback;
	/**
	 * Package-visible so TcpProxyOverTcpRelayCall can post its own callbacks onto this same
	 * thread.
	 */
	Handler mHandler;
	
	public static final int CLOUD_CLIENT_ROLE_DEVICE = 0;
	public static final int CLOUD_CLIENT_ROLE_APP_CLIENT = 1;
	
	public static final int CLIENT_STATE_DISCONNECTED = 0;
	public static final int CLIENT_STATE_CONNECTING = 1;
	public static final int CLIENT_STATE_CONNECTED = 2;
	public static final int CLIENT_STATE_REGISTERING = 3;
	public static final int CLIENT_STATE_REGISTERED = 4;
	
	public static final int FAILED_REASON_BAD_REQUEST = 400;
	public static final int FAILED_REASON_FORBIDDEN = 403;
	public static final int FAILED_REASON_NOT_FOUND = 404;
	public static final int FAILED_REASON_INTERNAL_SERVER_ERROR = 500;
	public static final int FAILED_REASON_ADDRESS_UNKNOWN = 1000;
	public static final int FAILED_REASON_CONNECT_ERROR = 1001;
	
	public static final int CLIENT_ACTION_CONNECT = 0;
	public static final int CLIENT_ACTION_REGISTER = 1;
	public static final int CLIENT_ACTION_AUTHENTICATION = 2;
	
	public static final int CLIENT_EVENT_INVALID = 0;
	public static final int CLIENT_EVENT_KEEP_ALIVE = 1;
	public static final int CLIENT_EVENT_CALL_INCOMING = 2;
	public static final int CLIENT_EVENT_CALL_PICKEDUP = 3;
	public static final int CLIENT_EVENT_CALL_REJECTED = 4;
	public static final int CLIENT_EVENT_CALL_HANGUP = 5;
	public static final int CLIENT_EVENT_DEVICE_STATUS = 6;
	public static final int CLIENT_EVENT_DATA_INCOMING = 7;
	
	private static final String LOG_TAG = "LinkNextCloudClient";
	
	public interface LinkNextCloudClientCallback {
		public abstract void ClientStateChangedCallback(LinkNextCloudClient cloudClient, int state);
		public abstract void ClientActionFailedCallback(LinkNextCloudClient cloudClient, int action, int failedReason);
		public abstract void ClientEventCallback(LinkNextCloudClient cloudClient, int event, Object data);
	}
	
	/**
	 * Whatever thread calls this, the report is queued and handed over on mHandler's thread. The
	 * listener is read when the runnable runs, so if it is null at that moment the report is
	 * dropped.
	 */
	private void ClientStateChangedCallback(final int state)
	{
		Message msg = Message.obtain(mHandler, new Runnable() { 
     	    public void run()
     	    {
                if(mCloudClientCallback != null)
                {
                	mCloudClientCallback.ClientStateChangedCallback(LinkNextCloudClient.this, state);
                }	
            }
        });
        mHandler.sendMessage(msg);
	}			
	private void ClientActionFailedCallback(final int action, final int failedReason)
	{
		Message msg = Message.obtain(mHandler, new Runnable() { 
     	    public void run()
     	    {
                if(mCloudClientCallback != null)
                {
                	mCloudClientCallback.ClientActionFailedCallback(LinkNextCloudClient.this, action, failedReason);
                }	
            }
        });
        mHandler.sendMessage(msg);
	}	
	
	private void ClientEventCallback(final int event, final Object data)
	{
		Message msg = Message.obtain(mHandler, new Runnable() { 
     	    public void run()
     	    {
                if(mCloudClientCallback != null)
                {
                	mCloudClientCallback.ClientEventCallback(LinkNextCloudClient.this, event, data);
                }	
            }
        });
        mHandler.sendMessage(msg);
	}
	
	public LinkNextCloudClient(String serverAddress, int serverPort)
	{
		// The no-argument Handler binds to the current thread's Looper, so this must run on a
		// thread that has one or it throws.
		mHandler = new Handler();
		mServerAddress = serverAddress;
		mServerPort = serverPort;
		nativeCreate(serverAddress, serverPort);
	}

	public void start(int role, String deviceToken)
	{
		nativeStart(role, deviceToken);
	}
	
	/**
	 * CloudClientManager ignores this return value and waits for a CLIENT_EVENT_DEVICE_STATUS
	 * event instead.
	 */
	public int getDeviceStatus(String uuid)
	{
		return nativeGetDeviceStatus(uuid);
	}

	public void setCallback(LinkNextCloudClientCallback cb)
	{
		mCloudClientCallback = cb;
	}

	public void destroy()
	{
		nativeDestroy();
	}

	private native void nativeCreate(String serverAddress, int serverPort);
	private native void nativeStart(int role, String deviceToken);
	private native int nativeGetDeviceStatus(String uuid);
	private native void nativeDestroy();

	/**
	 * If either library is missing, loadLibrary throws UnsatisfiedLinkError and the class can't be
	 * initialized.
	 */
	static
	{
		System.loadLibrary("LinkNextCloudClient-Android");
		System.loadLibrary("CloudClientTest");
	}
}

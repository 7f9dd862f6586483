/*
 * Java wrapper around a native call that opens a local TCP proxy relayed through the cloud client
 * passed to the constructor. The constructor creates the native side with a proxy port, and call
 * starts it for a user id and a device id. getProxyServerPort reads the port in use and destroy
 * releases the native side. State changes and failed actions come back through the private
 * callback methods, which post onto the cloud client's Handler. The listener therefore runs on the
 * same thread as that client's own callbacks.
 */
package com.quavofen.cloudclient;

import android.os.Message;

public class TcpProxyOverTcpRelayCall {

	private LinkNextCloudClient mCloudClient;
	private long mNativeObject = 0;
	TcpProxyOverTcpRelayCallCallBack mCallback;
	
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_IDLE = 0;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_CALLING = 1;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_RELAY_CONNECTING = 2;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_IN_CALL = 3;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED = 4;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED = 5;
	
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_BAD_REQUEST = 400;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_FORBIDDEN = 403;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_NOT_FOUND = 404;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_REQUEST_TIMEOUT = 408;	
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_INTERNAL_SERVER_ERROR = 500;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_CONNECT_OVER_RETRY_COUNT = 1000;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_WAITING_RESPONSE_TIMEOUT = 1001;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_RELAY_RESPONSE_ERROR = 1002;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_PROXY_SERVER_CREATE_ERROR = 2064;
	public static final int TCP_PROXY_OVER_TCP_RELAY_FAILED_REASON_PROXY_SERVER_SET_NONBLOCKING_ERROR = 2065;
	
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CALL = 0;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CONNECT_RELAY_SERVER = 1;
	public static final int TCP_PROXY_OVER_TCP_RELAY_CALL_ACTION_CREATE_PROXY = 2;
	
	public interface TcpProxyOverTcpRelayCallCallBack {

		public abstract void CallStateChangedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCallCallBack, int state);
		public abstract void CallActionFailedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCallCallBack, int action, int reason);
	}
	
	/**
	 * With no port given, proxy port 80 is used.
	 */
	public TcpProxyOverTcpRelayCall(LinkNextCloudClient cloudClient)
	{
		mCloudClient = cloudClient;
		nativeCreate(mCloudClient, 80);	
	}
	
	public TcpProxyOverTcpRelayCall(LinkNextCloudClient cloudClient, int proxyPort)
	{
		mCloudClient = cloudClient;
		nativeCreate(mCloudClient, proxyPort);	
	}
	
	public void setCallback(TcpProxyOverTcpRelayCallCallBack callback)
	{
		mCallback = callback;
	}
	
	public int getProxyServerPort()
	{
		return nativeGetProxyServerPort();
	}
	
	private native int nativeGetProxyServerPort();

	/**
	 * Always returns 0; whether the call succeeds is reported only through the callbacks.
	 */
	public int call(String userId, String deviceId)
	{
		nativeCall(userId, deviceId);
		return 0;		
	}
	
	private native void nativeCall(String userId, String deviceId);
	
	public void destroy()
	{
		nativeDestroy();
	}
	
	private native void nativeCreate(LinkNextCloudClient cloudClient ,int proxyPort);
	private native void nativeDestroy();
	
	/**
	 * Borrows mCloudClient's Handler, so the cloud client given to the constructor must be
	 * non-null for any report to be delivered. The listener is read when the runnable runs, so if
	 * it is null then the report is dropped.
	 */
	private void CallStateChangedCallback(final int state)
	{
		Message msg = Message.obtain(mCloudClient.mHandler, new Runnable() { 
     	    public void run()
     	    {
                if(mCallback != null)
                {
                	mCallback.CallStateChangedCallback(TcpProxyOverTcpRelayCall.this, state);
                }	
            }
        });
        mCloudClient.mHandler.sendMessage(msg);
	}
	
	/**
	 * Reports which step failed and the reason code, delivered on the same handler thread as state
	 * changes.
	 */
	private void CallActionFailedCallback(final int action, final int reason)
	{
		Message msg = Message.obtain(mCloudClient.mHandler, new Runnable() { 
     	    public void run()
     	    {
                if(mCallback != null)
                {
                	mCallback.CallActionFailedCallback(TcpProxyOverTcpRelayCall.this, action, reason);
                }	
            }
        });
        mCloudClient.mHandler.sendMessage(msg);
	}
}

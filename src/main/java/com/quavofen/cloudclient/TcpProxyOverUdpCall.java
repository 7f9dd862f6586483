/*
 * Wraps a native object that sets up a TCP proxy tunnel over UDP to a named destination and
 * reports its progress to a listener. The constructor creates the native side, with STUN turned on
 * or off by an int flag. call() starts the attempt, getProxyServerPort() reads the local proxy
 * port, and destroy() releases the native object. The two private callback methods do not call the
 * listener directly; they post each event to the cloud client's Handler, so the listener runs on
 * that Handler's thread in the order the events were posted.
 */
package com.quavofen.cloudclient;

import android.os.Message;

public class TcpProxyOverUdpCall {
    /**
     * Listener for call progress: state is one of the STATE constants, action is one of the ACTION
     * constants naming the step that failed, and reason is a FAILED_REASON code.
     */
    public interface TcpProxyOverUdpCallCallback {
        public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state);
        public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int reason);
    }

    /**
     * Call states, numbered 0 to 7 and passed as the state argument of CallStateChangedCallback.
     */
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_IDLE = 0;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_CALLING = 1;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_CALL_PICKED_UP= 2;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_CALL_REJECTED= 3;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_HOLE_PUNCHED = 4;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL = 5;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_FAILED = 6;
    public final static int TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED = 7;

    public final static int TCP_PROXY_OVER_UDP_CALL_ACTION_CALL = 0;
    public final static int TCP_PROXY_OVER_UDP_CALL_ACTION_PUNCH_HOLE = 1;
    public final static int TCP_PROXY_OVER_UDP_CALL_ACTION_CREATE_TCP_PROXY_TUNNEL = 2;
    public final static int TCP_PROXY_OVER_UDP_CALL_ACTION_TCP_PROXY_TUNNEL_COMMUNICATION = 3;

    /**
     * Codes 400 to 500 match the HTTP status codes of the same names; the 1000 and 2000 ranges are
     * reasons defined by this client.
     */
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_BAD_REQUEST = 400;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_FORBIDDEN = 403;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_NOT_FOUND = 404;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_REQUEST_TIMEOUT = 408;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_INTERNAL_SERVER_ERROR = 500;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_CAN_NOT_CREATE_STUN_MAPPED_PORT = 1002;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_OVER_CALL_RETRY_COUNT = 1000;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_OVER_CALL_TIMEOUT_RETRY_COUNT = 1001;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_SET_OPTION_ERROR = 2001;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_BIND_ERROR = 2002;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_REMOTE_UNREACHABLE = 2003;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_CAN_NOT_CONNECT = 2004;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_MTCP_CHANNEL_ERROR = 2128;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_UDT_SOCKET_CAN_NOT_BE_CREATED = 2000;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_PROXY_SERVER_CREATE_ERROR = 2064;
    public final static int TCP_PROXY_OVER_UDP_FAILED_REASON_PROXY_SERVER_SET_NONBLOCKING_ERROR = 2065;

    private LinkNextCloudClient mCloudClient;
    private long mNativeObject = 0;
    /**
     * Read when a posted event is delivered, not when it is posted, so a listener set after an
     * event was queued still receives it; null drops the event.
     */
    TcpProxyOverUdpCallCallback mCallback;

    public TcpProxyOverUdpCall(LinkNextCloudClient cloudClient, int enable_stun) {
        mCloudClient = cloudClient;
        // mCloudClient is assigned before this call because the callback methods read
        // mCloudClient.mHandler, and an event raised during creation would otherwise find it null.
        nativeCreate(cloudClient, enable_stun);
    }

    public void setCallback(TcpProxyOverUdpCallCallback callback) {
        mCallback = callback;
    }

    private void CallStateChangedCallback(final int state) {
        // Message.obtain with a Runnable makes the Runnable the message's callback, so the Handler
        // runs it on its own Looper thread; state is final so the anonymous class can capture it.
        Message message = Message.obtain(
                mCloudClient.mHandler,
                new Runnable() {
                    public void run() {
                        if (mCallback != null)
                            mCallback.CallStateChangedCallback(TcpProxyOverUdpCall.this, state);
                    }
                });
        mCloudClient.mHandler.sendMessage(message);
    }

    private void CallActionFailedCallback(final int action, final int reason) {
        Message message = Message.obtain(
                mCloudClient.mHandler,
                new Runnable() {
                    public void run() {
                        if (mCallback != null)
                            mCallback.CallActionFailedCallback(TcpProxyOverUdpCall.this, action, reason);
                    }
                });
        mCloudClient.mHandler.sendMessage(message);
    }

    public int getProxyServerPort() {
        return nativeGetProxyServerPort();
    }

    /**
     * Always returns 0 whatever the native call does, so the outcome reaches the caller only
     * through the listener callbacks.
     */
    public int call(String file_path, String dest_name) {
        nativeCall(file_path, dest_name);
        return 0;
    }

    /**
     * mCallback is not cleared here, so events already queued on the Handler still reach the
     * listener after destroy.
     */
    public void destroy() {
        nativeDestroy();
    }

    private native void nativeCreate(LinkNextCloudClient cloudClient, int enable_stun);
    private native void nativeCall(String file_path, String dest_name);
    private native int nativeGetProxyServerPort();
    private native void nativeDestroy();
}

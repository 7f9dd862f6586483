/*
 * Manages up to two calls to one remote device port, a P2P call over UDP and a relay call over
 * TCP, each of which opens a local proxy port. connect places the calls chosen by ConnectionMode
 * through startCalls. P2pCallListener and RelayCallListener write call states, proxy ports and
 * failure codes into the package fields and call updateState. updateState records each mode's
 * ConnectionState and passes connected, disconnected or error to the TunnelListener with the
 * "remoteId:port" key. hangupP2P and hangupRelay hand teardown to background tasks and reset that
 * mode to NONE.
 */
package com.quavofen.ndconnect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.LogTrace;

/**
 * Holds the P2P and relay calls of one tunnel to a remote device port.
 */
public class RemoteTunnel {

    /**
     * Set to "localhost" by either call listener once its proxy is open; it stays null until then.
     */
    String host;
    String remoteId;
    Context context;

    private CloudClientManager cloudClientManager;
    private TcpProxyOverUdpCall p2pCall;
    private TcpProxyOverTcpRelayCall relayCall;
    private String secret;
    private int port;
    private String key;

    private int pendingState = 0;
    private ConnectionState p2pState;
    private ConnectionState relayState;

    private TunnelListener listener = null;
    /**
     * Created in the constructor, so it is bound to the looper of the constructing thread.
     */
    private Handler handler;

    /**
     * Raw call state codes from the cloud client library, written by the listeners; the P2P code 5
     * and the relay code 3 count as in call.
     */
    int relayCallState;
    int relayFailureReason;
    int relayProxyPort;
    int p2pCallState;
    int p2pFailureReason;
    int p2pProxyPort;
    /**
     * Replaced by an empty builder on each connect; the listeners append failure messages to it.
     */
    StringBuilder log;

    /**
     * One listener of each kind per tunnel, reused for every call this tunnel places.
     */
    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCallback = new P2pCallListener(this);
    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback = new RelayCallListener(this);
    /**
     * Creates a tunnel that is not connected yet
     * @param context
     * @param remoteId
     * @param secret
     * @param port
     */
    public RemoteTunnel(Context context, String remoteId, String secret, int port) {
        // Both modes start as NONE, so isActive is false and connectTunnel will place calls.
        this.p2pState = ConnectionState.NONE;
        this.relayState = ConnectionState.NONE;
        this.handler = new Handler();
        this.context = context;
        this.remoteId = remoteId;
        this.secret = secret;
        // Same form as the RemoteConnectionManager map key, and the value every TunnelListener
        // callback receives.
        this.key = remoteId + ":" + port;
        this.port = port;
        this.cloudClientManager = CloudClientManager.getInstance(context);
    }

    /**
     * Returns whether or not P2P or Relay mode is connected or connecting
     */
    public boolean isActive(){
        return this.p2pState == ConnectionState.CONNECTED ||
                this.p2pState == ConnectionState.CONNECTING ||
                this.relayState == ConnectionState.CONNECTED ||
                this.relayState == ConnectionState.CONNECTING;
    }

    public boolean isConnected(){
        return this.p2pState == ConnectionState.CONNECTED ||
                this.relayState == ConnectionState.CONNECTED;
    }

    public String getRemoteId() {
        return this.remoteId;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getHost(){
        return this.host;
    }

    /**
     * Example: with P2P in call on port 5000 and relay in call on port 6000, 5000 is returned. -1
     * means neither call is in call.
     */
    public int getProxyPort(){
        // P2P call state 5: in call
        if(this.p2pCallState == 5) {
            return this.p2pProxyPort;
        }
        // relay call state 3: in call
        if(this.relayCallState == 3) {
            return this.relayProxyPort;
        }
        return -1;
    }

    public void connect(ConnectionMode connectionMode){
        // The log is reset even when the cloud client is not ready and no call is placed.
        log = new StringBuilder(64);

        // calls are only placed in cloud client state 4
        if (this.cloudClientManager.getState() == 4) {
            pendingState = 0;
            // Relay places only the relay call and P2P only the P2P call; any other mode,
            // Relay_P2P included, places both.
            if (ConnectionMode.Relay == connectionMode) {
                startCalls(null, this.relayCallback);
            } else if (ConnectionMode.P2P == connectionMode) {
                startCalls(this.p2pCallback, null);
            } else {
                startCalls(this.p2pCallback, this.relayCallback);
            }
        }
    }

    /**
     * When a call field is already null, that half only clears pending handler work.
     */
    public void hangup(){
        this.hangupRelay();
        this.hangupP2P();
    }

    public void setListener(TunnelListener listener){
        this.listener = listener;
    }


    private void startCalls(TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pListener,
            TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayListener) {
        if(p2pListener != null) {
            LogTrace.logTraceMessage("Calling P2P: " + this.remoteId);

            p2pCall = new TcpProxyOverUdpCall(this.cloudClientManager.getCloudClient(), this.port);
            p2pCall.setCallback(p2pListener);
            
            NdLog.logDebug("RemoteAccessTunnel", "callRemote(): P2P start: " + this.remoteId);
            p2pCall.call(this.remoteId, this.secret);
            NdLog.logDebug("RemoteAccessTunnel","callRemote(): P2P end");

            // CONNECTING is set after call() returns. The listener later moves the state on
            // through updateState.
            this.p2pState = ConnectionState.CONNECTING;

        }
        if(relayListener != null) {
            LogTrace.logTraceMessage("Calling Relay: " + this.remoteId);

            relayCall = new TcpProxyOverTcpRelayCall(this.cloudClientManager.getCloudClient(), port);
            relayCall.setCallback(relayListener);

            NdLog.logDebug("RemoteAccessTunnel","callRemote(): Relay start: " + this.remoteId);

            relayCall.call(this.remoteId, this.secret);
            NdLog.logDebug("RemoteAccessTunnel","callRemote(): Relay end");

            this.relayState = ConnectionState.CONNECTING;
        }
    }

    final void hangupRelay() {
        NdLog.logDebug("RemoteAccessTunnel", "hangupRelay()");

        this.pendingState = 0;
        // Passing null removes every pending callback and message of the handler, including any
        // posted for the P2P side.
        this.handler.removeCallbacksAndMessages(null);

        if (relayCall != null) {
            LogTrace.logTraceMessage("hangupRelay()");

            RelayCallDestroyTask destroyTask = new RelayCallDestroyTask(this);
            // destroy runs on the thread pool so the caller, often a call callback, does not
            // block. The field is cleared right after, so a second hangup finds null.
            destroyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relayCall);
            this.relayCall = null;
            // Going straight to NONE overwrites the ERROR or DISCONNECTED that the listener set
            // just before, so isActive turns false.
            this.relayState = ConnectionState.NONE;
        }
    }

    final void hangupP2P() {
        NdLog.logDebug("RemoteAccessTunnel","hangupP2P()");

        this.pendingState = 0;
        this.handler.removeCallbacksAndMessages(null);

        if (p2pCall != null) {
            LogTrace.logTraceMessage("hangupP2P()");

            P2pCallDestroyTask destroyTask = new P2pCallDestroyTask(this);
            destroyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p2pCall);
            this.p2pCall = null;
            this.p2pState = ConnectionState.NONE;

        }
    }

    /**
     * Modes other than P2P and Relay, such as Relay_P2P, change nothing. CONNECTING and NONE
     * update the state without any listener callback.
     */
    void updateState(ConnectionMode connMode, ConnectionState state){
        NdLog.logDebug("RemoteAccessTunnel","changeConnectionState():" + connMode + "/" + state);
        if (connMode == ConnectionMode.P2P ) {
            this.p2pState = state;
            if(state == ConnectionState.CONNECTED && listener != null) {
                listener.onConnected(this.key);
            } else if(state == ConnectionState.DISCONNECTED && listener != null) {
                listener.onDisconnected(this.key);
            } else if(state == ConnectionState.ERROR && listener != null) {
                listener.onError(this.key);

            }
        }
        else if (connMode == ConnectionMode.Relay) {
            this.relayState = state;
            if(state == ConnectionState.CONNECTED && listener != null) {
                listener.onConnected(this.key);
            } else if(state == ConnectionState.DISCONNECTED && listener != null) {
                listener.onDisconnected(this.key);
            } else if(state == ConnectionState.ERROR && listener != null) {
                listener.onError(this.key);
            }
        }
    }

}

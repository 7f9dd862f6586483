/*
 * Base activity that opens remote tunnels to the selected device through the cloud client, and
 * ties timers, an event-bus subscription and a connectivity receiver to the activity lifecycle.
 * connectRemote first checks that the cloud client reports registration; if it does not, it posts
 * a RetryConnectRunnable 3 s later on handler. Once registered, it starts a UDP P2P call and a TCP
 * relay call on port 80 and, for MQTT-enabled devices, a second pair on port 8883. Every step
 * reads the shared selectedDevice index into DeviceManager.associatedList, so it must be set
 * before connecting. onResume registers listeners and starts timers, onPause undoes them, and
 * onDestroy hangs up all four calls and cancels both timers.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.CentralServiceDiscovery;
import com.quavofen.ndconnect.DeviceChangeEvent;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.provider.StorageClass;
import com.quavofen.ndconnect.util.ConnectivityUtil;
import com.quavofen.ndconnect.util.LogTrace;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ProgressDialogs;
import com.quavofen.ndconnect.util.ToastHelper;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

public abstract class PixiRemoteActivity extends Activity {
    protected String deviceTitle;
    public String deviceName;
    public String deviceId;
    protected String userName;
    protected String userPassword;
    protected boolean thermalSupported;

    public Context context;
    CentralServiceDiscovery networkMonitor;
    CloudClientManager cloudClientManager;
    int reason;
    int p2pReason;
    TcpProxyOverUdpCall p2pCall;
    private TcpProxyOverUdpCall mqttP2pCall;
    TcpProxyOverTcpRelayCall relayCall;
    private TcpProxyOverTcpRelayCall mqttRelayCall;
    StringBuilder logBuilder;
    protected int retryInterval;

    private Timer statusTimer;
    private TimerTask statusTimerTask;

    private Timer pollTimer;
    private TimerTask pollTimerTask;

    private final int reconnectDelayMs = 1;
    private final int connectTimeoutMs = 2000;// ms
    private final int maxRetryCount = 2;
    private final int pollIntervalMs = 5000;// ms
    private int reconnectAttempts = 0;


    private boolean receiverRegistered = false;

    /**
     * Bit flags for connectMode: 0x01 selects the port-80 P2P/relay pair and 0x02 the MQTT pair on
     * 8883, so remoteAllFlags is 0x03 and selects both.
     */
    protected int remoteFlagValue = 0x01;
    protected int mqttFlagValue = 0x02;
    protected int remoteAllFlags = remoteFlagValue | mqttFlagValue;

    ProgressDialog connectingDialog;
    /**
     * -1 means no device is selected, and onResume skips the status request in that case; any
     * other value must index an entry in DeviceManager.associatedList.
     */
    public int selectedDevice = -1;
    int lastStatus;

    int mqttFlag;
    int remoteFlag;
    int remoteAndMqttFlags;
    int selectedDeviceIndex;
    /**
     * Defaults to both pairs (0x03); each connectRemote call overwrites it with its argument.
     */
    protected int connectMode = remoteAllFlags;

    /**
     * Created when the activity is constructed; it holds the delayed retry posted by
     * connectRemote, which hangupP2p and hangupRelay remove.
     */
    Handler handler = new ConnectionHandler(this);

    /**
     * Delivered by EventBus while registered between onResume and onPause. Events for any index
     * other than selectedDevice are dropped.
     */
    public void onEvent(DeviceChangeEvent event) {
        if (event.index != this.selectedDevice) {
            return;
        }

        StorageClass device = event.device;
        // For wireless devices the host and port become deviceName and deviceId, so a port of 8080
        // is stored as the string "8080".
        if (device.isWireless()) {
            this.deviceName = device.ip;
            this.deviceId = String.valueOf(device.port);
        }
        else {
            device.isP2p();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field so the listener and timer helpers built with this activity can reach a
        // Context.
        context = this;

        this.cloudClientManager = CloudClientManager.getInstance(context);
        this.networkMonitor = CentralServiceDiscovery.getInstance(context);

        // Each timer is created once per activity instance. onPause cancels only their tasks, and
        // only onDestroy cancels the timers themselves.
        statusTimer = new Timer();
        pollTimer = new Timer();

        // Holds whether the device had connectivity when the activity was created; it is not
        // updated later in this class.
        thermalSupported = ConnectivityUtil.isConnected(context);

        connectingDialog = ProgressDialogs.createProgressDialog(context, "", getString(R.string.connecting), true, new CloseActionListener(this));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with unregister and stopDiscovery in onPause.
        this.networkMonitor.register();

        if (selectedDevice != -1)
            cloudClientManager.getDeviceStatus(DeviceManager.associatedList.get(selectedDevice).device.uuid);

        // Schedules a fresh status task on statusTimer.
        onSelectionCleared();

        startPollTimer();
        EventBus.getDefault().register(this);

        // The flag keeps the receiver from being registered twice, and it makes onPause unregister
        // only a receiver that was actually registered.
        if (!receiverRegistered) {
            IntentFilter networkChangeListenerIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, networkChangeListenerIntentFilter);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        // Undoes the registration from onResume, so onEvent is only delivered while the activity
        // is in the foreground.
        EventBus.getDefault().unregister(this);
        stopPollTimer();
        stopStatusTimer();

        this.networkMonitor.unregister();
        this.networkMonitor.stopDiscovery();

        if (receiverRegistered) {
            unregisterReceiver(networkReceiver);
            receiverRegistered = false;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Each hangup hands its call to a background task and clears the field, so calls that were
        // never started are skipped.
        hangupP2p();
        hangupRelay();
        hangupMqttP2p();
        hangupMqttRelay();

        // A cancelled Timer cannot schedule new tasks, so this must come after every use of the
        // timers.
        statusTimer.cancel();
        pollTimer.cancel();

        super.onDestroy();
    }

    protected abstract void onConnectionReady();

    protected abstract void onConnectionLost();

    protected abstract void onConnectionError();

    protected void connectRemote(int connectMode) {
        NdLog.logDebug("Debug", "connectRemote()");
        // Stored so a later retry can reuse the requested mode.
        this.connectMode = connectMode;
        this.connectingDialog.show();

        // A fresh 64-character builder is created on each attempt, so log text from earlier
        // attempts is dropped.
        this.logBuilder = new StringBuilder(64);
        // state 4: registered with the cloud
        if (this.cloudClientManager.getState() != 4) {

            // check to reconnect LinkNextCloudClient
            reconnectAttempts++;
            // The counter grows by one per unregistered attempt, so the cloud client is
            // reconnected on the 5th, 10th, 15th attempt and so on, with plain waits in between.
            if (reconnectAttempts % 5 == 0) {
                LogTrace.logTraceMessage("Try to reconnect LinkNextCloudClient...");
                this.cloudClientManager.reconnectCloudClient();
            }

            LogTrace.logTraceMessage("LinkNextCloudClient is not yet registered! Waiting...");
            // The retry is posted on handler, so hangupP2p and hangupRelay cancel it by clearing
            // the handler.
            this.handler.postDelayed(new RetryConnectRunnable(this), 3000);
        } else {
            // Once registered, the count restarts so the next outage again waits five attempts
            // before reconnecting.
            reconnectAttempts = 0;
            // For example, connectMode 0x02 gives 0x02 & 0x01 = 0, which skips this branch, while
            // the MQTT check below passes.
            if ((connectMode & remoteFlagValue) == remoteFlagValue) {
                startP2pAndRelay(selectedDevice,
                        p2pCallback,
                        relayCallback,
                        80);
            }

            if ((connectMode & mqttFlagValue) == mqttFlagValue) {
                // MQTT support is read per device from the selected entry; devices without it only
                // get a toast and no calls.
                if (DeviceManager.associatedList.get(selectedDevice).device.isMqttEnabled())
                    connectRemoteMqtt(selectedDevice, mqttP2pCallback, mqttRelayCallback, 8883);
                else
                    ToastHelper.showToast(context, "Your Plug/Cube do not support MQTT. Please upgrade fiemware.");
            }
        }
    }

    private void startP2pAndRelay(int selectedDevice,
                                  TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback callback1,
                                  TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack callback2,
                                  int port) {

        LogTrace.logTraceMessage("LinkNextCloudClient is registered.");

        // Passing null for either callback skips that path; both paths run independently, so P2P
        // and relay are attempted in parallel.
        if (callback1 != null) {
            // call P2P
            LogTrace.logTraceMessage("Calling P2P: " + DeviceManager.associatedList.get(selectedDevice).device.uuid);
            // The new call replaces whatever p2pCall referenced before; this method does not hang
            // up the previous one.
            p2pCall = new TcpProxyOverUdpCall(this.cloudClientManager.getCloudClient(), port);
            p2pCall.setCallback(callback1);
            p2pCall.call(
                    DeviceManager.associatedList.get(selectedDevice).device.uuid,
                    DeviceManager.associatedList.get(selectedDevice).authToken
            );
        }

        if (callback2 != null) {
            // call relay
            LogTrace.logTraceMessage("Calling Relay: " + DeviceManager.associatedList.get(selectedDevice).device.uuid);
            relayCall = new TcpProxyOverTcpRelayCall(this.cloudClientManager.getCloudClient(), port);
            relayCall.setCallback(callback2);
            relayCall.call(
                    DeviceManager.associatedList.get(selectedDevice).device.uuid,
                    DeviceManager.associatedList.get(selectedDevice).authToken
            );
        }
    }

    protected void hangupP2p() {
        NdLog.logDebug("Debug", "hangupP2P()");
        // Resetting the counter and clearing every handler callback also stops any pending
        // connectRemote retry.
        reconnectAttempts = 0;
        handler.removeCallbacksAndMessages(null);

        if (p2pCall != null) {
            LogTrace.logTraceMessage("hangupP2P()");
            UdpCallDestroyTask hangupP2pTask = new UdpCallDestroyTask(this);
            // Destruction runs on the AsyncTask thread pool, off the UI thread.
            hangupP2pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverUdpCall[]{p2pCall});
            // Cleared right away so a second hangup does nothing.
            p2pCall = null;
        }
    }

    /**
     * Unlike hangupP2p, this neither resets reconnectAttempts nor clears pending handler
     * callbacks.
     */
    protected void hangupMqttP2p() {
        if (mqttP2pCall != null) {
            LogTrace.logTraceMessage("hangupMQTTP2P()");
            UdpCallDestroyTask hangupP2pTask = new UdpCallDestroyTask(this);
            hangupP2pTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverUdpCall[]{mqttP2pCall});
            mqttP2pCall = null;
        }
    }

    protected void hangupRelay() {
        NdLog.logDebug("Debug", "hangupRelay()");
        reconnectAttempts = 0;
        handler.removeCallbacksAndMessages(null);

        if (relayCall != null) {
            LogTrace.logTraceMessage("hangupRelay()");
            RelayCallDestroyTask hangupRelayTask = new RelayCallDestroyTask(this);
            hangupRelayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverTcpRelayCall[]{relayCall});
            relayCall = null;
        }
    }

    /**
     * Unlike hangupRelay, this neither resets reconnectAttempts nor clears pending handler
     * callbacks.
     */
    protected void hangupMqttRelay() {
        NdLog.logDebug("Debug", "hangupMQTTRelay()");

        if (mqttRelayCall != null) {
            LogTrace.logTraceMessage("hangupMQTTRelay()");
            RelayCallDestroyTask hangupRelayTask = new RelayCallDestroyTask(this);
            hangupRelayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TcpProxyOverTcpRelayCall[]{mqttRelayCall});
            mqttRelayCall = null;
        }
    }

    protected void connectRemoteMqtt(int selectedDevice,
                                     TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback callback1,
                                     TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack callback2,
                                     int port) {

        NdLog.logDebug("Debug", "connectRemoteMQTT()");
        if (callback1 != null) {
            // call P2P
            LogTrace.logTraceMessage("Calling P2P: " + DeviceManager.associatedList.get(selectedDevice).device.uuid);
            // Uses the same device uuid and auth token as the port-80 pair, but keeps the calls in
            // the separate mqtt fields so each pair can be hung up on its own.
            mqttP2pCall = new TcpProxyOverUdpCall(this.cloudClientManager.getCloudClient(), port);
            mqttP2pCall.setCallback(callback1);
            mqttP2pCall.call(
                    DeviceManager.associatedList.get(selectedDevice).device.uuid,
                    DeviceManager.associatedList.get(selectedDevice).authToken
            );
        }

        if (callback2 != null) {
            // call relay
            LogTrace.logTraceMessage("Calling Relay: " + DeviceManager.associatedList.get(selectedDevice).device.uuid);
            mqttRelayCall = new TcpProxyOverTcpRelayCall(this.cloudClientManager.getCloudClient(), port);
            mqttRelayCall.setCallback(callback2);
            mqttRelayCall.call(
                    DeviceManager.associatedList.get(selectedDevice).device.uuid,
                    DeviceManager.associatedList.get(selectedDevice).authToken
            );
        }
    }

    protected void setDeviceInfo(String deviceName, String deviceId) {
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    protected void setUserInfo(String userName, String userPassword) {
        this.userName = userName;
        this.userPassword = userPassword;
    }

    /**
     * These callback fields are initialised at construction, before onCreate, and each is bound to
     * this activity.
     */
    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCallback = new P2pCallStateCallback(this);

    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback = new RelayCallStateListener(this);


    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback mqttP2pCallback = new UdpCallStateListener(this);

    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack mqttRelayCallback = new RelayCallFallbackListener(this);

    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    private void onSelectionCleared() {
        // A new task is built on every call because a cancelled or already scheduled TimerTask
        // cannot be scheduled again.
        this.statusTimerTask = new FirstTimeoutTask(this);
        // The first run comes after connectTimeoutMs (2000 ms), then the task repeats every 2000
        // ms.
        this.statusTimer.schedule(this.statusTimerTask, connectTimeoutMs, 2000L);
    }

    private void stopStatusTimer() {
        if (statusTimer != null && statusTimerTask != null) {
            // Only the task is cancelled, so the timer stays usable when onResume schedules a new
            // task.
            statusTimerTask.cancel();
        }
    }

    private void startPollTimer() {
        this.pollTimerTask = new SecondTimeoutTask(this);
        // The first run is immediate, then the task repeats every pollIntervalMs (5000 ms).
        this.pollTimer.schedule(this.pollTimerTask, 0L, pollIntervalMs);
    }

    private void stopPollTimer() {
        if (pollTimer != null && pollTimerTask != null) {
            pollTimerTask.cancel();
        }
    }

}

/*
 * Connects the shared cloud client when created and disconnects it when destroyed. Each start
 * request carries an index into DeviceManager.associatedList. The device at that index leads
 * either to a ConfigUploadTask against its LAN address, or to two proxy calls, one over UDP and
 * one over a TCP relay, which start once the cloud client reports state 4. hangupUdp and
 * hangupRelay cancel pending retries and destroy their call on a pool thread. A request that
 * arrives while the upload task runs is dropped with a warning.
 */
package com.quavofen.ndconnect;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.quavofen.cloudclient.CloudClientManager;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.NetworkClient;

/**
 * Ejects the optical disc of one device. A wireless device that is not stale is asked directly on
 * the LAN. All others get a cloud proxy call on port 80. The service stops itself once the eject
 * request has been answered, so the cloud client stays connected until then.
 */
public class EjectService extends Service {

    private Context context;

    NetworkClient networkClient;

    private CloudClientManager cloudClientManager;

    /**
     * Position in DeviceManager.associatedList from the latest request; checkAndStart and the
     * proxy calls read the device there.
     */
    private int index;

    @Override
    public void onCreate() {
        context = this;

        networkClient = new NetworkClient(context);

        cloudClientManager = CloudClientManager.getInstance(context);
        cloudClientManager.connectCloudClient();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        cloudClientManager.disconnectCloudClient();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A null intent is skipped. START_NOT_STICKY keeps the system from restarting the service with
     * a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onHandleIntent(intent);
        }
        return START_NOT_STICKY;
    }

    private void onHandleIntent(Intent intent) {
        if (configTask != null && configTask.getStatus() == AsyncTask.Status.RUNNING) {
            NdLog.logWarn("EjectService", "Eject already in progress...");
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns 0 when the key is missing, so such a request targets the first
                // associated device.
                index = bundle.getInt("index");
                session = DeviceManager.associatedList.get(index).device.uuid;

                checkAndStart();
            }
        }
    }

    String deviceName, host, port, session;
    int udpCallState, relayCallState, udpFailReason, relayFailReason;

    private ConfigUploadTask configTask;

    private void checkAndStart() {
        // Host and port are read only for the direct path. The port is kept as a string.
        if (DeviceManager.associatedList.get(index).device.isWireless() &&
                !DeviceManager.associatedList.get(index).device.isStale()) {
            host = DeviceManager.associatedList.get(index).device.ip;

            port = String.valueOf(DeviceManager.associatedList.get(index).device.port);

            startConfigTask();
        } else {
            startCall(index);
        }
    }

    /**
     * configTask keeps the latest task so that onHandleIntent can see whether it is still running.
     */
    final void startConfigTask() {
        configTask = new ConfigUploadTask(this);
        configTask.execute();
    }

    private TcpProxyOverUdpCall udpCall;

    /**
     * Both listeners are built once with this service and reused for every call.
     */
    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback udpCallback =
            new UdpProxyCallListener(this);

    private TcpProxyOverTcpRelayCall relayCall;

    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback =
            new RelayProxyCallListener(this);

    /**
     * Counts the 3-second waits for registration. Every fifth wait forces a reconnect, so the
     * first reconnect comes after about 15 s and then one every 15 s.
     */
    private int retryCount = 0;

    private Handler handler = new Handler();

    /**
     * Both the UDP and the relay path are started toward port 80.
     */
    private void startCall(int index) {
        callWithCallbacks(index, udpCallback, relayCallback, 80);
    }

    /**
     * A null callback skips that path, and a non-null udpCall or relayCall means that call is
     * already under way and is not started again. Until the client reports state 4, the same
     * arguments are retried through ProxyCallStartTask every 3000 ms.
     */
    final void callWithCallbacks(int index,
                                         TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback udpCallback,
                                         TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback,
                                         int port) {

        if (cloudClientManager.getState() != 4) {
            retryCount += 1;
            if (retryCount % 5 == 0) {
                NdLog.logInfo("EjectService", "Try to reconnect LinkNextCloudClient...");
                cloudClientManager.reconnectCloudClient();
            }

            NdLog.logWarn("EjectService",
                    "LinkNextCloudClient is not yet registered! Waiting...");

            handler.postDelayed(new ProxyCallStartTask(this, index, udpCallback,
                    relayCallback, port), 3000L);

        } else {
            NdLog.logInfo("EjectService", "LinkNextCloudClient is registered.");

            // Registration succeeded, so the count toward the next forced reconnect starts over.
            retryCount = 0;

            if (udpCallback != null && udpCall == null) {
                NdLog.logInfo("EjectService",
                        "Calling P2P: " + DeviceManager.associatedList.get(index).device.uuid);

                udpCall = new TcpProxyOverUdpCall(cloudClientManager.getCloudClient(), port);
                udpCall.setCallback(udpCallback);
                udpCall.call(DeviceManager.associatedList.get(index).device.uuid,
                        DeviceManager.associatedList.get(index).authToken);
            }

            if (relayCallback != null && relayCall == null) {
                NdLog.logInfo("EjectService",
                        "Calling Relay: " + DeviceManager.associatedList.get(index).device.uuid);

                relayCall = new TcpProxyOverTcpRelayCall(cloudClientManager.getCloudClient(), port);
                relayCall.setCallback(relayCallback);
                relayCall.call(DeviceManager.associatedList.get(index).device.uuid,
                        DeviceManager.associatedList.get(index).authToken);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending retry on the shared handler, including
     * retries for the relay path. The call is destroyed on a pool thread, and the field is cleared
     * at once so that a later callWithCallbacks can start a fresh call.
     */
    final void hangupUdp() {
        retryCount = 0;

        handler.removeCallbacksAndMessages(null);

        if (udpCall != null) {
            NdLog.logInfo("EjectService", "hangupP2P()");

            new DestroyUdpCallTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, udpCall);

            udpCall = null;
        }
    }

    /**
     * Shares the handler with hangupUdp, so calling either one cancels the pending retries for
     * both paths.
     */
    public void hangupRelay() {
        retryCount = 0;

        handler.removeCallbacksAndMessages(null);

        if (relayCall != null) {
            NdLog.logInfo("EjectService", "hangupRelay()");

            new DestroyRelayCallTask(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, relayCall);

            relayCall = null;
        }
    }

}

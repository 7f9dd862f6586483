/*
 * Wraps one cloud connection attempt as a Runnable so it can be posted or scheduled. The
 * constructor captures the mode, both call callbacks and the retry count, and run hands them
 * unchanged to the activity's connectViaCloud.
 */
package com.quavofen.ndconnect.camerastream;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

class ConnectTask implements Runnable {

    final NextCamActivity activity;
    private final int mode;
    private final int retryCount;
    private final TcpProxyOverUdpCallCallback udpCallback;
    private final TcpProxyOverTcpRelayCallCallBack relayCallback;

    ConnectTask(NextCamActivity activity, int mode, TcpProxyOverUdpCallCallback udpCallback, TcpProxyOverTcpRelayCallCallBack relayCallback,
                int retryCount) {
        this.activity = activity;
        this.mode = mode;
        this.udpCallback = udpCallback;
        this.relayCallback = relayCallback;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        // Every run of one instance passes the same retry count, so a new attempt with a different
        // count needs a new task.
        activity.connectViaCloud(mode, udpCallback, relayCallback, retryCount);
    }
}

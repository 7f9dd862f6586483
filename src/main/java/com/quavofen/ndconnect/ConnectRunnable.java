/*
 * Wraps one connection attempt as a Runnable so it can be handed to an executor or handler. The
 * local port, remote port and both proxy callbacks are captured at construction and passed
 * unchanged to the settings activity's tryConnect when it runs. Nothing is checked or retried
 * here.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

class ConnectRunnable implements Runnable {
    private final TcpProxyOverUdpCallCallback callback;
    final SettingsMainActivity activity;
    private final int localPort;
    private final TcpProxyOverTcpRelayCallCallBack relayCallback;
    private final int remotePort;

    ConnectRunnable(SettingsMainActivity settingsMainActivity, int localPort, TcpProxyOverUdpCallCallback callback, TcpProxyOverTcpRelayCallCallBack relayCallback, int remotePort) {
        this.activity = settingsMainActivity;
        this.localPort = localPort;
        this.callback = callback;
        this.relayCallback = relayCallback;
        this.remotePort = remotePort;
    }

    public void run() {
        this.activity.tryConnect(this.localPort, this.callback, this.relayCallback, this.remotePort);
    }
}

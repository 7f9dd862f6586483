package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

/**
 * Wraps one CBUService.callDevice as a Runnable. All arguments are fixed at construction.
 */
class CallStartRunnable implements Runnable {

    private final TcpProxyOverUdpCallCallback callback;
    private final int mode;
    private final int port;
    private final TcpProxyOverTcpRelayCallCallBack relayCallback;
    final CBUService service;

    /**
     * i is the device position and i2 the port, which callDevice takes last.
     */
    CallStartRunnable(CBUService cBUService, int i, TcpProxyOverUdpCallCallback tcpProxyOverUdpCallCallback, TcpProxyOverTcpRelayCallCallBack tcpProxyOverTcpRelayCallCallBack, int i2) {
        this.service = cBUService;
        this.port = i;
        this.callback = tcpProxyOverUdpCallCallback;
        this.relayCallback = tcpProxyOverTcpRelayCallCallBack;
        this.mode = i2;
    }

    @Override
    public void run() {
        this.service.callDevice(this.port, this.callback, this.relayCallback, this.mode);
    }
}

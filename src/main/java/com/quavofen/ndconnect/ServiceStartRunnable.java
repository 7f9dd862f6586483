/*
 * Packages a port, a UDP proxy callback, a TCP relay callback and a timeout so the service's plug
 * call can be run later, on whatever thread executes this runnable, with those exact values.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

class ServiceStartRunnable implements Runnable {
    final PBUService service;
    private final int port;
    private final TcpProxyOverTcpRelayCallCallBack relayCallback;
    private final int timeout;
    private final TcpProxyOverUdpCallCallback udpCallback;

    ServiceStartRunnable(PBUService pBUService, int serverPort, TcpProxyOverUdpCallCallback p2pCB, TcpProxyOverTcpRelayCallCallBack relCB, int callTimeout) {
        this.service = pBUService;
        this.port = serverPort;
        this.udpCallback = p2pCB;
        this.relayCallback = relCB;
        this.timeout = callTimeout;
    }

    @Override
    public void run() {
        // Values are fixed at construction; a new runnable is needed for different arguments.
        this.service.tryCallPlug(this.port, this.udpCallback, this.relayCallback, this.timeout);
    }
}

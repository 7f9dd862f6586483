/*
 * Callback for the UDP call that CBUService places for a backup. Every state is stored in
 * p2pCallState, which the relay callback reads to decide whether to start a backup itself. Failure
 * reasons go to p2pFailReason.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

import com.quavofen.ndconnect.util.NdLog;

/**
 * Keeps the UDP call state on the service, starts the backup through the local proxy or hangs up.
 */
class P2pCallStateCallback implements TcpProxyOverUdpCallCallback {

    final CBUService service;

    P2pCallStateCallback(CBUService cBUService) {
        this.service = cBUService;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int callState) {
        service.p2pCallState = callState;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + callState);
        switch (callState) {
            case 5:
                NdLog.logInfo("P2P", "In call we can connect remote at port " + tcpProxyOverUdpCall.getProxyServerPort());
                service.proxyHost = "localhost";
                service.proxyPort = String.valueOf(tcpProxyOverUdpCall.getProxyServerPort());
                // Skipped when the relay call is at 3, because the relay callback starts the
                // backup itself in that state.
                if (service.relayCallState != 3) {
                    service.startCbuTask();
                    return;
                }
                return;
            case 6:
                service.hangupP2p();
                return;
            case 7:
                service.hangupP2p();
                return;
            default:
                return;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int action, int reason) {
        // Only the reason is kept on the service; the switch on action has no cases, so nothing
        // else happens.
        service.p2pFailReason = reason;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + action + " reason: " + reason);
        switch (action) {
            default:
                return;
        }
    }
}

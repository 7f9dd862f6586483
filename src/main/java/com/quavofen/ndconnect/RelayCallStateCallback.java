package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;

import com.quavofen.ndconnect.util.NdLog;

/**
 * Keeps the relay call state. At 3 it starts the backup on the relay port unless the UDP call is at
 * 5. States 4 and 5 hang up the relay call and move on to the next device.
 */
class RelayCallStateCallback implements TcpProxyOverTcpRelayCallCallBack {

    final CBUService service;

    RelayCallStateCallback(CBUService cBUService) {
        this.service = cBUService;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCall, int callState) {
        service.relayCallState = callState;
        NdLog.logWarn("Relay", "Relay CallStateChangedCallback " + callState);
        switch (callState) {
            case 3:
                NdLog.logInfo("Relay", "In call we can connect remote at port " + tcpProxyOverTcpRelayCall.getProxyServerPort());
                // UDP state 5 takes priority: its host and port stay in place and the relay port
                // is ignored.
                if (service.p2pCallState != 5) {
                    service.proxyHost = "localhost";
                    service.proxyPort = String.valueOf(tcpProxyOverTcpRelayCall.getProxyServerPort());
                    service.startCbuTask();
                    return;
                }
                return;
            // Either of these states ends the relay call and moves on to the next device, except
            // a failure while the P2P call is in call: its backup moves on when it ends.
            case 4:
                service.hangupRelay();
                if (service.p2pCallState != 5) {
                    service.advance();
                }
                return;
            case 5:
                service.hangupRelay();
                service.advance();
                return;
            default:
                return;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCall, int action, int reason) {
        service.relayFailReason = reason;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + action + " reason " + reason);
        switch (action) {
            default:
                return;
        }
    }
}

package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.util.NdLog;

class PbuRelayCallStateCallback implements TcpProxyOverTcpRelayCallCallBack {
    final PBUService service;

    PbuRelayCallStateCallback(PBUService pBUService) {
        this.service = pBUService;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int call_state) {
        // The relay state is kept in relayCallState, which the P2P callback checks for 3 before
        // starting a backup.
        this.service.relayCallState = call_state;
        NdLog.logWarn("Relay", "Relay CallStateChangedCallback " + call_state);
        switch (call_state) {
            case 3:
                NdLog.logInfo("Relay", "In call we can connect remote at port " + call.getProxyServerPort());
                // Only use the relay when the P2P call is not already connected
                if (this.service.p2pCallState != 5) {
                    this.service.deviceKey = "localhost";
                    // Same local proxy target as the P2P path, but using the relay's port.
                    this.service.deviceId = String.valueOf(call.getProxyServerPort());
                    this.service.startBackupTask();
                    return;
                }
                return;
            case 4:
                // States 4 and 5 end the relay call and move to the next uuid, except a failure
                // while the P2P call is in call: its backup moves on when it ends.
                this.service.hangupRelay();
                if (this.service.p2pCallState != 5) {
                    this.service.moveToNextUuid();
                }
                return;
            case 5:
                this.service.hangupRelay();
                this.service.moveToNextUuid();
                return;
            default:
                return;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int errorCode) {
        // The error code is kept in doneCount.
        this.service.doneCount = errorCode;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + action + " reason " + errorCode);
        switch (action) {
            default:
                return;
        }
    }
}

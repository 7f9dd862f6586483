/*
 * Receives state changes of the P2P call placed by PBUService and writes into fields of that
 * service. The relay callback reads the same fields. Whichever call gets into its connected state
 * first points deviceKey and deviceId at the local proxy and starts the backup. The other call
 * sees the recorded state and does not start it again.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.NdLog;

class PbuP2pCallStateCallback implements TcpProxyOverUdpCallCallback {
    final PBUService service;

    PbuP2pCallStateCallback(PBUService pBUService) {
        this.service = pBUService;
    }

    /**
     * Only state 5 leads to a backup. States 6 and 7 hang up, and all other states are just
     * recorded.
     */
    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall call, int call_state) {
        // The P2P call state is kept in p2pCallState. The relay callback reads it to see whether P2P
        // reached state 5.
        this.service.p2pCallState = call_state;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + call_state);
        switch (call_state) {
            case 5:
                // Connected: the remote device is reachable through the local proxy port
                NdLog.logInfo("P2P", "In call we can connect remote at port " + call.getProxyServerPort());
                // Requests then go to the local proxy: host "localhost", with the proxy port held
                // as text in deviceId.
                this.service.deviceKey = "localhost";
                // The port number is turned into text: a proxy port of 50001 gives deviceId
                // "50001".
                this.service.deviceId = String.valueOf(call.getProxyServerPort());
                // relayCallState holds the relay state. At 3 the relay path is already in use, so the
                // backup is not started a second time.
                if (this.service.relayCallState != 3) {
                    // startBackupTask runs with deviceKey and deviceId already set just above, so
                    // the backup uses the P2P proxy.
                    this.service.startBackupTask();
                    return;
                }
                return;
            case 6:
                // States 6 and 7 both end the P2P call.
                this.service.hangupP2P();
                return;
            case 7:
                this.service.hangupP2P();
                return;
            default:
                return;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int errorCode) {
        // The error code is kept in photoCount.
        this.service.photoCount = errorCode;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + action + " reason: " + errorCode);
        // Only a default branch exists, so no action triggers any step beyond storing and logging.
        switch (action) {
            default:
                return;
        }
    }
}

/*
 * Callback for the P2P call that copies each new state into the activity's p2pState and acts on
 * three states. State 5 points the activity's ip and port at the local proxy and may start the
 * connection, while states 6 and 7 hang up. Failures only record the status in p2pFailReason and
 * log it.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.NdLog;

/**
 * The P2P and relay callbacks cooperate so that whichever call becomes usable first starts the
 * connection. P2P state 5 outranks relay state 3.
 */
class MainP2pCallStateCallback implements TcpProxyOverUdpCallCallback {
    final SettingsMainActivity activity;

    MainP2pCallStateCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void CallStateChangedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int state) {
        // Stored before the switch, so p2pState holds every state reported, including states that
        // trigger no action.
        this.activity.p2pState = state;
        NdLog.logWarn("P2P", "P2P CallStateChangedCallback " + state);
        switch (state) {
            // If relay state 3 already started the connection, the ip and port still switch to the
            // P2P proxy, but no second connection is started.
            case 5:
                NdLog.logInfo("P2P", "In call we can connect remote at port " + tcpProxyOverUdpCall.getProxyServerPort());
                // The proxy port is read from the call at state 5, so ip and port describe the
                // local proxy at that moment. For example, proxy port 5000 gives ip "localhost"
                // and port "5000".
                this.activity.ip = "localhost";
                this.activity.port = String.valueOf(tcpProxyOverUdpCall.getProxyServerPort());
                // Dismissed on every state 5, whether or not a connection is started below.
                this.activity.progressDialog.dismiss();
                if (this.activity.relayState != 3) {
                    this.activity.startConnection();
                }
                break;
            case 6:
            // States 6 and 7 both hang up the P2P call.
            case 7:
                this.activity.hangupP2P();
                break;
            default:
        }
    }

    public void CallActionFailedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int action, int status) {
        // Only the status is recorded; no action value is handled separately.
        this.activity.p2pFailReason = status;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + action + " reason: " + status);
        switch (action) {
            default:
        }
    }
}

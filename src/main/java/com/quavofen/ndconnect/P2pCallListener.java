package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Feeds P2P call events into the tunnel. The raw state is written to the tunnel so that the relay
 * listener and getProxyPort() can see it.
 */
class P2pCallListener implements TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback {
    final RemoteTunnel tunnel;

    P2pCallListener(RemoteTunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int callState) {
        // Stored before the switch so that the relay listener's in-call check sees the current
        // value.
        tunnel.p2pCallState = callState;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + callState);
        switch (callState) {
            ///    We are in the call.
            case 5: {
                    //  The proxy server is open. We can connect remote server at TCP port returned by getProxyServerPort().
                    NdLog.logInfo("P2P", "In call we can connect remote at port " + tcpProxyOverUdpCall.getProxyServerPort());

                    // we have a localhost proxy over udp so we can access the device at a localhost port
                    tunnel.host = "localhost";
                    tunnel.p2pProxyPort = tcpProxyOverUdpCall.getProxyServerPort();
                    // relay call state 3: in call
                    if (tunnel.relayCallState != 3) {
                        // Skipped when relay is already in call, so a tunnel reports onConnected
                        // once even when both calls succeed.
                        tunnel.updateState(ConnectionMode.P2P, ConnectionState.CONNECTED);
                    }
                    break;
            }
            ///    The call failed.
            case 6: {
                            NdLog.logDebug("RemoteAccessTunnel", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_FAILED");
                            // p2pFailureReason holds the last error code from
                            // CallActionFailedCallback, or 0 if none arrived.
                            tunnel.updateState(ConnectionMode.P2P, ConnectionState.ERROR);
                            tunnel.log.append("P2P: " + String.format(tunnel.context.getString(R.string.connection_failed_msg), tunnel.remoteId, tunnel.p2pFailureReason));
                            tunnel.log.append("\n");
                            // Done after reporting ERROR. It sets p2pState back to NONE, so the
                            // tunnel can be connected again.
                            tunnel.hangupP2P();
                        break;
            }
            ///    The call was (locally) terminated.
            case 7: {
                    NdLog.logDebug("RemoteAccessTunnel", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED");
                    tunnel.updateState(ConnectionMode.P2P, ConnectionState.DISCONNECTED);
                    tunnel.hangupP2P();
                    break;
            }
            default:
                break;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall tcpProxyOverUdpCall, int actionId, int errorCode) {
        // Kept for the failure message that is built when state 6 arrives.
        tunnel.p2pFailureReason = errorCode;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + actionId + " reason: " + errorCode);
        tunnel.updateState(ConnectionMode.P2P, ConnectionState.ERROR);
    }
}

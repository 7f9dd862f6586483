package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Feeds relay call events into the tunnel, mirroring P2pCallListener with relay states 3, 4 and 5.
 */
class RelayCallListener implements TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack {
    final RemoteTunnel tunnel;

    RelayCallListener(RemoteTunnel tunnel) {
        this.tunnel = tunnel;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall tcpProxyOverUdpCall, int callState) {
        // Stored before the switch so that the P2P listener's in-call check sees the current
        // value.
        tunnel.relayCallState = callState;
        NdLog.logDebug("Relay", "Relay CallStateChangedCallback " + callState);
        switch (callState) {
            ///    We are in the call.
            case 3: {
                    //  The proxy server is open. We can connect remote server at TCP port returned by getProxyServerPort().
                    NdLog.logInfo("Relay", "In call we can connect remote at port " + tcpProxyOverUdpCall.getProxyServerPort());
                    // we have a localhost proxy over tcp relay so we can access the device at a localhost port
                    tunnel.host = "localhost";
                    tunnel.relayProxyPort = tcpProxyOverUdpCall.getProxyServerPort();
                    // P2P call state 5: in call
                    if (tunnel.p2pCallState != 5) {
                        // Skipped when P2P is already in call, so a tunnel reports onConnected
                        // once even when both calls succeed.
                        tunnel.updateState(ConnectionMode.Relay, ConnectionState.CONNECTED);
                    }
                    break;
            }
            ///    The call failed.
            case 4: {
                    tunnel.updateState(ConnectionMode.Relay, ConnectionState.ERROR);
                        NdLog.logDebug("RemoteAccessTunnel", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED");
                        // Hung up before the message is built. The hangup does not touch
                        // relayFailureReason, so the message still shows the last error code.
                        tunnel.hangupRelay();
                        tunnel.log.append("Relay: " + String.format(tunnel.context.getString(R.string.connection_failed_msg), tunnel.remoteId, tunnel.relayFailureReason));
                        tunnel.log.append("\n");
                    break;
            }
            ///    The call was (locally) terminated.
            case 5: {
                    NdLog.logDebug("RemoteAccessTunnel", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED");
                    tunnel.updateState(ConnectionMode.Relay, ConnectionState.DISCONNECTED);
                    // Done after reporting DISCONNECTED. It sets relayState back to NONE.
                    tunnel.hangupRelay();
                    break;
            }
            default:
                break;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall tcpProxyOverUdpCall, int actionId, int errorCode) {
        // Kept for the failure message that is built when state 4 arrives.
        tunnel.relayFailureReason = errorCode;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + actionId + " reason " + errorCode);
        tunnel.updateState(ConnectionMode.Relay, ConnectionState.ERROR);
    }
}

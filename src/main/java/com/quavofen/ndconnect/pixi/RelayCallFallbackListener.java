/*
 * Relay call listener for the MQTT connection path, paired with the MQTT P2P listener through
 * shared activity fields. It writes each state to selectedDeviceIndex, which the P2P listener
 * reads. It reads the P2P state from remoteAndMqttFlags. On the in-call state it publishes its
 * local proxy endpoint, unless the P2P call is already in state 5. Failure and termination hang
 * the relay up.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;

class RelayCallFallbackListener implements TcpProxyOverTcpRelayCallCallBack {

    final PixiRemoteActivity activity;
    
    RelayCallFallbackListener(PixiRemoteActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
        // This is written before the switch, so the P2P listener sees the state even when no case
        // below handles it.
        activity.selectedDeviceIndex = state;

        NdLog.logDebug("Relay", "Relay CallStateChangedCallback " + state);
        switch(state) {
        case 3:
            NdLog.logInfo("Relay", "In call we can connect remote at port " + call.getProxyServerPort());
            // With the MQTT P2P call connected (state 5) this relay is hung up at once and no
            // endpoint is stored.
            if (activity.remoteAndMqttFlags == 5) {
                activity.hangupMqttRelay();
                return;
            }
            // The endpoint goes into userName and userPassword: the host is localhost and the
            // proxy port is stored as text, so port 40123 becomes "40123".
            activity.userName = "localhost";
            activity.userPassword = String.valueOf(call.getProxyServerPort());
            if (activity.connectMode == activity.mqttFlagValue) {
                activity.connectingDialog.dismiss();
            }
            activity.onConnectionLost();
            break;
        case 4:
            NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED");
            activity.hangupMqttRelay();
            break;
        case 5:
            NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED");
            activity.hangupMqttRelay();
            break;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {
        // Action failures only record the reason and show it in the connecting dialog if that
        // dialog is showing.
        activity.reason = reason;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + action + " reason " + reason);

        if (activity.connectingDialog.isShowing()) {
            activity.connectingDialog.setMessage(activity.getString(R.string.connecting) + "(" + reason + ")");
        }
        switch(action) {
        default:
            break;
        }
    }
}

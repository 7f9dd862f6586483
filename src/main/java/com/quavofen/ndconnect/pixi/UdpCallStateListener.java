/*
 * MQTT P2P call listener, paired with the relay fallback listener through shared activity fields.
 * It writes each state to remoteAndMqttFlags, which the relay listener reads, and it reads the
 * relay state from selectedDeviceIndex. In state 5 it publishes its proxy endpoint. States 6 and
 * 7, logged as failed and terminated, hang the call up.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.NdLog;

class UdpCallStateListener implements TcpProxyOverUdpCallCallback {
    final PixiRemoteActivity activity;
    
    UdpCallStateListener(PixiRemoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state) {
        activity.remoteAndMqttFlags = state;
        
        NdLog.logDebug("P2P", "MQTT P2P CallStateChangedCallback " + state);
        switch(state) {
        case 5:
            NdLog.logInfo("P2P", "In call we can connect remote at port " + call.getProxyServerPort());

            activity.userName = "localhost";
            activity.userPassword = String.valueOf(call.getProxyServerPort());

            // If the relay fallback is already in its state 3, this call is hung up and
            // onConnectionLost is not called.
            if (activity.selectedDeviceIndex == 3) {
                activity.hangupMqttP2p();
                return;
            }
            if (activity.connectMode == activity.mqttFlagValue) {
                activity.connectingDialog.dismiss();
            }
            activity.onConnectionLost();
            break;
        case 6:
            NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_FAILED");
            activity.hangupMqttP2p();
            break;
        case 7:
            NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED");
            activity.hangupMqttP2p();
            break;
        }
    }
    
    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int reason) {
        // Unlike in the relay listeners, the reason goes to p2pReason and the connecting dialog is
        // left untouched.
        activity.p2pReason = reason;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + action + " reason: " + reason);
        
        switch(action) {
        default:
            break;
        }
    }
}

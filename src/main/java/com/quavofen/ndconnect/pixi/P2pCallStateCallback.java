/*
 * Drives the remote activity from the state changes and failed actions of a peer-to-peer
 * TCP-over-UDP call. Every state code is stored in the activity's remoteFlag before it is handled.
 * State 5 points the activity at the local proxy port; states 6 and 7 hang up the peer-to-peer
 * call and, depending on mqttFlag, log, switch to the relay or report an error. A failed action
 * with status 403 tears down both calls and shows an alert whose confirmation finishes the
 * activity.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Callbacks observing the state changes of a TCP proxy over UDP call.
 */
class P2pCallStateCallback implements TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback{
    final PixiRemoteActivity connection;

    P2pCallStateCallback(PixiRemoteActivity pixiRemoteActivity) {
        connection=pixiRemoteActivity;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall call, int mState)
    {
        connection.remoteFlag=mState;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + mState);
        switch (mState)
        {
            case 5: {
                NdLog.logInfo("P2P", "In call we can connect remote at port " + call.getProxyServerPort());
                // Once connected, the device is addressed as localhost, with the proxy's local
                // port as the device id, so traffic goes through the tunnel.
                connection.deviceName="localhost";
                connection.deviceId=String.valueOf(call.getProxyServerPort());
                connection.connectingDialog.dismiss();//connecting dialog dismiss
                // With any mqttFlag other than 3 the activity is told the connection is ready;
                // with 3 only the device info is updated to the proxy address.
                if (connection.mqttFlag != 3) {
                    connection.onConnectionReady();
                }
                else {
                    connection.setDeviceInfo(connection.deviceName, connection.deviceId);
                }
                break;
            }
            case 6:
                NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_FAILED");
                // The failure line uses the selected device's name and lastStatus, which is the
                // status saved by the most recent CallActionFailedCallback.
                connection.logBuilder.append("P2P: " + String.format(connection.getString(R.string.connection_failed_msg),
                        DeviceManager.associatedList.get(connection.selectedDevice).device.name, connection.lastStatus));
                connection.logBuilder.append("\n");
                connection.hangupP2p();
                break;
            case 7:
                NdLog.logDebug("Debug", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED");
                connection.hangupP2p();
                // After termination, mqttFlag 3 points the device info at the relay call's local
                // proxy port and 5 reports a connection error; any other value does nothing more.
                if (connection.mqttFlag == 3) {
                    connection.setDeviceInfo("localhost", String.valueOf(connection.relayCall.getProxyServerPort()));
                }
                else if (connection.mqttFlag == 5) {
                    connection.onConnectionError();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall call, int mActionId, int mStatus)
    {
        // The status is saved before the 403 check so that later failure messages, including the
        // one built for state 6, can show it.
        connection.lastStatus=mStatus;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + mActionId + " reason: " + mStatus);
        // Only status 403 is acted on here; any other failed action is logged and the call is left
        // to its state callbacks.
        if (403 == mStatus) {
            connection.hangupP2p();
            connection.hangupRelay();

            connection.connectingDialog.dismiss();
            DialogUtils.showAlertDialog(connection.context, connection.getString(R.string.connection_failed_title),
                    String.format(connection.getString(R.string.connection_failed_msg), DeviceManager.associatedList.get(connection.selectedDevice).device.name,
                            connection.lastStatus),
                    new ConnectionFinishListener(this));

        }
    }

}

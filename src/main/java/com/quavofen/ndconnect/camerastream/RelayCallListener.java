/*
 * Receives relay (TCP) call events and holds back whenever P2P has reached state 5, as recorded in
 * activity.lastFlag. State 3 points the camera address at the relay's local proxy port and starts
 * the local stream. State 4 hangs up the relay and, unless P2P is in state 5, replaces the
 * connecting dialog with a failure dialog. State 5 only hangs up. Action failures store the detail
 * code in lastHeight and append it to the connecting dialog's message.
 */
package com.quavofen.ndconnect.camerastream;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

class RelayCallListener implements TcpProxyOverTcpRelayCallCallBack {

    final NextCamActivity activity;

    RelayCallListener(NextCamActivity activity) {
        this.activity = activity;
    }

    //Relay call state notify
    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall proxyOverTcpCall, int flag) {

        // Every state is recorded before the switch, including states with no case.
        activity.relayCallState = flag;

        NdLog.logDebug("Relay", "Relay CallStateChangedCallback " + flag);

        switch (flag){
            case 3:
                NdLog.logInfo("Relay", "In call we can connect remote at port " + proxyOverTcpCall.getProxyServerPort());
                if (activity.lastFlag != 5) {//only connect relay when p2p not connect
                    activity.cameraAddress = "localhost";
                    activity.cameraPort = String.valueOf(proxyOverTcpCall.getProxyServerPort());

                    if (activity.preferences.getBoolean("dev", false))
                        activity.getSupportActionBar().setTitle(DeviceManager.associatedList.get(activity.cameraIndex).device.name + " Relay");

                    // The literal true is passed here, while PlayerHandler's restart passes
                    // activity.httpTransport.
                    activity.startLocalStream(true);
                }
                break;
            case 4:
                activity.hangupRelay();
                // a UDP call at state 5 carries the stream, so the relay's failure is not reported
                if (activity.lastFlag != 5) {
                    activity.connectingDialog.dismiss();
                    // The message shows the device name and its uuid on separate lines, along with
                    // lastHeight, the detail code from the latest relay action failure.
                    DialogUtils.showDialog(activity.context, activity.getString(R.string.connection_failed_title),
                            String.format(activity.getString(R.string.connection_failed_msg), DeviceManager.associatedList.get(activity.cameraIndex).device.name + "\n" + "(" + DeviceManager.associatedList.get(activity.cameraIndex).device.uuid + ")",
                                    activity.lastHeight), null);
                }
                break;
            case 5:
                activity.hangupRelay();
                break;
            default:
        }
    }

    // Relay Action failed notify
    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall proxyOverTcpCall, int flag, int detailCode) {
        // Saved so that a later state-4 failure dialog can quote it.
        activity.lastHeight = detailCode;

        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + flag + " reason " + detailCode);

        // Changed only while the dialog is showing. For example, detail code 7 makes the message
        // the connecting text followed by "(7)".
        if (activity.connectingDialog.isShowing())
            activity.connectingDialog.setMessage(activity.getString(R.string.connecting) + "(" + detailCode + ")");

        // Every action flag falls to default and returns, so the flag is only logged.
        switch (flag){
            default:
                return;
        }
    }
}

package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

/**
 * Relay state 3 starts the connection only when P2P is not at state 5. The relay call is hung up
 * on state 4 or 5, and only state 4 reports an error, when P2P is not at state 5.
 */
class MainRelayCallStateCallback implements TcpProxyOverTcpRelayCallCallBack {
    final SettingsMainActivity activity;

    MainRelayCallStateCallback(SettingsMainActivity activity) {
        this.activity = activity;
    }

    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCall, int state) {
        this.activity.relayState = state;
        NdLog.logWarn("Relay", "Relay CallStateChangedCallback " + state);
        switch (state) {
            case 3:
                NdLog.logInfo("Relay", "In call we can connect remote at port " + tcpProxyOverTcpRelayCall.getProxyServerPort());
                // the P2P call takes precedence once it is connected
                if (this.activity.p2pState != 5) {
                    this.activity.ip = "localhost";
                    this.activity.port = String.valueOf(tcpProxyOverTcpRelayCall.getProxyServerPort());
                    this.activity.progressDialog.dismiss();
                    this.activity.startConnection();
                }
                break;
            case 5:
                this.activity.hangupRelay();
                break;
            // The dialog shows the reason saved by the last CallActionFailedCallback, next to the
            // device name.
            case 4:
                this.activity.hangupRelay();
                // a connected P2P call carries the page, so the relay's failure is not reported
                if (this.activity.p2pState != 5) {
                    this.activity.progressDialog.dismiss();
                    DialogUtils.showMessageDialog(this.activity.context, this.activity.getString(R.string.connection_failed_title), String.format(this.activity.getString(R.string.connection_failed_msg), new Object[]{DeviceManager.associatedList.get(this.activity.index).device.name, Integer.valueOf(this.activity.relayFailReason)}), null);
                }
                break;
            default:
        }
    }

    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall tcpProxyOverTcpRelayCall, int action, int reason) {
        // The reason is stored for the state-4 dialog. While the progress dialog is showing, the
        // reason is also appended to its message, so reason 12 gives "...(12)".
        this.activity.relayFailReason = reason;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + action + " reason " + reason);
        if (this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.setMessage(this.activity.getString(R.string.connecting) + "(" + reason + ")");
        }
        switch (action) {
            default:
        }
    }
}

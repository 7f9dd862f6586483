/*
 * Callbacks from a TCP-over-relay call that copy the failure code into the launcher's retryDelay
 * and the latest state into pendingFlags. State 3 logs the proxy port, state 4 hangs up and shows
 * a connection-failed alert, and state 5 hangs up; other states only log.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.ndconnect.util.DialogUtils;
import com.quavofen.ndconnect.util.NdLog;

class RelayCallCallback implements TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack {
    final LauncherActivity activity;

    RelayCallCallback(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverTcpRelayCall callSession, int call_action, int call_err_code) {
        // The stored code is formatted into the state-4 alert as its second argument, after the
        // device name, so the latest failure before state 4 sets the number shown.
        activity.retryDelay = call_err_code;
        NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " + call_action + " reason " + call_err_code);
        switch (call_action) {
            default:
            	
        }
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverTcpRelayCall callSession, int state) {
        activity.pendingFlags = state;
        NdLog.logWarn("Relay", "Relay CallStateChangedCallback " + state);
        switch (state) {
            case 3 :
              NdLog.logInfo("Relay", "In call we can connect remote at port " + callSession.getProxyServerPort());
              break;
            case 4 :
              activity.hangupRelayCall();
              DialogUtils.showAlert(activity.context, activity.getString(R.string.connection_failed_title), String.format(activity.getString(R.string.connection_failed_msg), DeviceManager.associatedList.get(activity.currentIndex).device.name, Integer.valueOf(activity.retryDelay)), null);
              break;
            case 5 :
              activity.hangupRelayCall();
              break;
        }
    }
}

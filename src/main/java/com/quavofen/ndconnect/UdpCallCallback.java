/*
 * Callbacks from a TCP-over-UDP call that store the failure code in the launcher's retryCount and
 * the latest state in pendingState. State 5 logs the proxy port, and states 6 and 7 both hang up
 * the P2P call; other states only log.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.ndconnect.util.NdLog;

class UdpCallCallback implements TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback {
    final LauncherActivity activity;

    UdpCallCallback(final LauncherActivity activity) {
        super(
        );

        this.activity = activity;
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall callSession, int call_action, int call_err_code) {
        // Each failure overwrites retryCount with the raw error code; nothing else in this class
        // reads that field.
        activity.retryCount = call_err_code;
        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + call_action + " reason: " + call_err_code);
        switch (call_action) {
            default:
            	
        }
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall callSession, int state) {
        activity.pendingState = state;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + state);
        switch (state) {
            case 5 :
              NdLog.logInfo("P2P", "In call we can connect remote at port " + callSession.getProxyServerPort());
              break;
            case 6 :
              activity.hangupP2pCall();
              break;
            case 7 :
              activity.hangupP2pCall();
              break;
        }
    }
}

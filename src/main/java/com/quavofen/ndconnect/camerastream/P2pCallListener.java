/*
 * Receives UDP (P2P) call events and mirrors them into the activity. Every state change is stored
 * in lastFlag, which the relay listener reads to tell whether P2P is carrying the stream. State 5
 * points the camera address at this call's local proxy port, hangs up the relay and asks uiHandler
 * to restart the stream. States 6 and 7 hang up the P2P call. Action failures only log and store
 * the detail code.
 */
package com.quavofen.ndconnect.camerastream;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.DeviceManager;
import com.quavofen.ndconnect.util.NdLog;

class P2pCallListener implements TcpProxyOverUdpCallCallback {

    final NextCamActivity activity;

    P2pCallListener(NextCamActivity activity) {
        this.activity = activity;
    }

    @Override
    public void CallStateChangedCallback(TcpProxyOverUdpCall proxyOverUdpCall, int flag) {

        // This is stored before the switch, so lastFlag holds the newest state even for the cases
        // that only log.
        activity.lastFlag = flag;

        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + flag);

        switch (flag) {
            case 0:
                NdLog.logDebug("P2P", "P2P IDLE");
                break;
            case 1:
                NdLog.logDebug("P2P", "P2P CALLING");
                break;
            case 2:
                NdLog.logDebug("P2P", "P2P CALL PICKED UP");
                break;
            case 3:
                NdLog.logDebug("P2P", "P2P CALL REJECTED");
                break;
            case 4:
                NdLog.logDebug("P2P", "P2P HOLE PUNCHED");
                break;
            case 5:
                NdLog.logInfo("P2P", "In call we can connect remote at port " + proxyOverUdpCall.getProxyServerPort());
                // From here the stream is fetched through the proxy's local listening port. For
                // example, port 50123 becomes cameraAddress "localhost" and cameraPort "50123".
                activity.cameraAddress = "localhost";
                activity.cameraPort = String.valueOf(proxyOverUdpCall.getProxyServerPort());
                // The relay is hung up once P2P is ready. RelayCallListener also checks lastFlag
                // == 5 before using or reporting its own call.
                activity.hangupRelay();

                if (activity.preferences.getBoolean("dev", false)) {
                    activity.getSupportActionBar().setTitle(DeviceManager.associatedList.get(activity.cameraIndex).device.name + " P2P");
                }
                // Message 1 makes PlayerHandler release the current player and restart the local
                // stream on the handler's thread.
                activity.uiHandler.sendEmptyMessage(1);
                break;
            case 6:
                NdLog.logDebug("P2P", "P2P FAILED");
                activity.hangupP2P();
                break;
            case 7:
                NdLog.logDebug("P2P", "P2P TERMINATED");
                activity.hangupP2P();
                break;
            default:
                break;
        }
    }

    @Override
    public void CallActionFailedCallback(TcpProxyOverUdpCall proxyOverUdpCall, int flag, int detailCode) {

        // Only the detail code is kept, in lastWidth; the action flag is just logged.
        activity.lastWidth = detailCode;

        NdLog.logWarn("P2P", "CallActionFailedCallback action: " + flag + " reason: " + detailCode);

        switch (flag) {
            case 0:
                NdLog.logDebug("P2P", "P2P CALL FAILED");
                break;
            case 1:
                NdLog.logDebug("P2P", "P2P PUNCH HOLE FAILED");
                break;

            case 2:
                NdLog.logDebug("P2P", "P2P CREATE TCP PROXY TUNNEL FAILED");
                break;

            case 3:
                NdLog.logDebug("P2P", "P2P TCP PROXY TUNNEL COMMUNICTION FAILED");
                break;

            default:
        }
    }
}

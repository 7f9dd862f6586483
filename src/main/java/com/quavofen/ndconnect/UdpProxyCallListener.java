/*
 * Tracks the UDP peer-to-peer call for an EjectService. Each state change is stored in
 * udpCallState. State 5 points host and port at the local proxy and starts the eject unless the
 * relay is already in state 3, and states 6 and 7 hang up the UDP call. Failure codes are stored
 * in udpFailReason.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverUdpCall;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;
import com.quavofen.ndconnect.util.NdLog;

class UdpProxyCallListener implements TcpProxyOverUdpCallCallback {
	final public EjectService service;

	UdpProxyCallListener(EjectService service) {
		this.service = service;
	}

	@Override
	public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state) {
		// The state is stored first so the relay listener's check for 5 sees it.
		service.udpCallState = state;
        NdLog.logDebug("P2P", "P2P CallStateChangedCallback " + state);
        switch (state) {
        case 5: // in call
            NdLog.logInfo("P2P", "In call we can connect remote at port " + call.getProxyServerPort());
            // host and port are set before the relay check, so they point at the P2P proxy even
            // when the relay call already started the eject.
            service.host = "localhost";
            service.port = String.valueOf(call.getProxyServerPort());
            // the relay call in state 3 already handles the eject
            if (service.relayCallState != 3)
                service.startConfigTask();
            break;
        case 6:
        	service.hangupUdp();
            break;
        case 7:
        	service.hangupUdp();
            break;
        default:
            break;
		}
	}
	
	@Override
	public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action,
			int code) {
		service.udpFailReason = code;
		NdLog.logWarn("P2P", "CallActionFailedCallback action: " +  action
	                + " reason: " +  code);
        switch (action) {
            default:
            	break;
        }
	}	
}

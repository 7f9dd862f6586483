/*
 * Tracks the relay call for an EjectService. Each state change is stored in relayCallState. State
 * 3 points the service's host and port at the relay's local proxy and starts the eject, and states
 * 4 and 5 hang up the relay. A failure only stores its code in relayFailReason and logs it.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall;
import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.ndconnect.util.NdLog;

class RelayProxyCallListener implements TcpProxyOverTcpRelayCallCallBack {
	final public EjectService service;

	RelayProxyCallListener(EjectService service) {
		this.service = service;
	}

	@Override
	public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
		// The state is stored before the switch so UdpProxyCallListener sees the current relay
		// state when it checks for 3.
		service.relayCallState = state;
        NdLog.logWarn("Relay", "Relay CallStateChangedCallback " + state);
        switch (state) {
        case 3: // in call
        	NdLog.logInfo("Relay", "In call we can connect remote at port " + call.getProxyServerPort());
        	// the P2P call in state 5 already handles the eject
        	if (service.udpCallState != 5) {
        		// host becomes localhost and port the proxy port as text, so a proxy port of 40123
        		// becomes "40123"; ConfigUploadTask reads both.
        		service.host = "localhost";
        		service.port = String.valueOf(call.getProxyServerPort());
                service.startConfigTask();
        	}
            break;
        case 4:
            service.hangupRelay();
            break;
        case 5:
        	service.hangupRelay();
        	break;
        default:
            break;
		}
	}

	@Override
	public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call,
			int action, int code) {
		service.relayFailReason = code;
		NdLog.logWarn("Relay", "Relay CallActionFailedCallback action " +  action + " reason "
	                + code);
        switch (action) {
            default:
            	break;
        }		
	}
}

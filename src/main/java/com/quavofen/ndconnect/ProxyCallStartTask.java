/*
 * Captures the mode, port and both callbacks at construction and passes them unchanged to the
 * service's callWithCallbacks when run. The call therefore starts on whichever thread runs the
 * Runnable, and the service is only touched at that moment.
 */
package com.quavofen.ndconnect;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

/**
 * Packs a callWithCallbacks invocation into a Runnable so it can be posted or run on another thread.
 */
class ProxyCallStartTask implements Runnable {
	final public EjectService service;

	private final TcpProxyOverUdpCallCallback callback;
	private final TcpProxyOverTcpRelayCallCallBack relayCallback;
	/**
	 * The value is passed through uninterpreted, and its meaning lies in callWithCallbacks.
	 */
	private final int mode;
	private final int port;
	
	ProxyCallStartTask(EjectService service, int mode, TcpProxyOverUdpCallCallback callback, TcpProxyOverTcpRelayCallCallBack relayCallback, int port) {
		this.service = service;
		this.callback = callback;
		this.relayCallback = relayCallback;
		this.mode = mode;
		this.port = port;
	}

	@Override
	public void run() {
		service.callWithCallbacks(mode, callback, relayCallback, port);
	}
}

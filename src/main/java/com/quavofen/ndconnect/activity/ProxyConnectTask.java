/*
 * Runnable that defers one connectProxy call on the activity: the mode, the UDP and relay
 * callbacks and the timeout are fixed at construction and passed along unchanged when it runs.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.cloudclient.TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack;
import com.quavofen.cloudclient.TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback;

class ProxyConnectTask implements Runnable {

	final FileListActivity activity;
	private final int mode;
	private final TcpProxyOverUdpCallCallback udpCallback;
	private final TcpProxyOverTcpRelayCallCallBack relayCallback;
	private final int timeout;

	ProxyConnectTask(FileListActivity activity, int mode,
			TcpProxyOverUdpCallCallback udpCallback, 
			TcpProxyOverTcpRelayCallCallBack relayCallback, int timeout) {
		this.activity = activity;
		this.mode = mode;
		this.udpCallback = udpCallback;
		this.relayCallback = relayCallback;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		// Each run makes the same call with the same stored arguments.
		activity.connectProxy(mode, udpCallback, relayCallback, timeout);
	}
}

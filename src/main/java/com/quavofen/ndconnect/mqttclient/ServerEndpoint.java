package com.quavofen.ndconnect.mqttclient;

public class ServerEndpoint {
	public final String username;
	public final String host;
	public final int port;
	public final String clientId;
	public String label;
	public boolean useSsl;

	public ServerEndpoint(String host, String user, String pass, int port, String label, boolean ssl) {
		this.host = host;
		username = user;
		// clientId is filled from the pass argument.
		clientId = pass;
		this.port = port;
		this.useSsl = ssl;
		this.label = label;
	}

	/**
	 * Returns HOST/PORT.
	 */
	public String hostPort() {
		// e.g. host "h" and port 1883 give "h/1883", with a slash, not a colon.
		return host +"/"+ port;
	}
}

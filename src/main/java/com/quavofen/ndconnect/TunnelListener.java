/*
 * RemoteTunnel.updateState calls these with the tunnel's "remoteId:port" key.
 */
package com.quavofen.ndconnect;

public interface TunnelListener {

    public void onConnected(String key);

    public void onDisconnected(String key);

    public void onError(String key);

}

package com.quavofen.ndconnect.pixi;

/**
 * The hub's address (ip, port) and auth token for one camera, looked up by uid in
 * thumbnailInfoByUid.
 */
class ConnectionInfo {

    final EventListFragment fragment;
    public String ip;
    public String port;
    public String authToken;


    public ConnectionInfo(final EventListFragment fragment, final String ip, final String port, final String authToken) {
        this.fragment = fragment;
        this.ip = ip;
        this.port = port;
        this.authToken = authToken;
    }
}

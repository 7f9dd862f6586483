package com.quavofen.ndconnect.pixi;

/**
 * Address, token and key for one camera, looked up by uid in thumbnailInfoByUid.
 */
class ConnectionInfo {

    final EventListFragment fragment;
    public String address;
    public String token;
    public String key;


    public ConnectionInfo(final EventListFragment fragment, final String address, final String token, final String key) {
        this.fragment = fragment;
        this.address = address;
        this.token = token;
        this.key = key;
    }
}

/*
 * Process-wide registry of RemoteTunnel objects keyed by "deviceUuid:port", so each device port
 * shares one tunnel. getOrCreateTunnel builds the key from an entry of
 * DeviceManager.associatedList and, on first request, creates the tunnel with that entry's auth
 * token. connectTunnel connects only when the tunnel is neither connected nor connecting. closeAll
 * hangs up every tunnel and empties the map, so later requests create fresh tunnels.
 */
package com.quavofen.ndconnect;

import android.content.Context;

import com.quavofen.cloudclient.CloudClientManager;

import java.util.HashMap;
import java.util.Map;

public class RemoteConnectionManager {

    private final String TAG = "RemoteConnections";
    private static RemoteConnectionManager instance = null;
    private CloudClientManager cloudClientManager = null;
    private Context context = null;
    private int counter = 0;
    private Map<String, RemoteTunnel> tunnels = new HashMap<String, RemoteTunnel>();

    private RemoteConnectionManager(Context context) {
        this.context = context;
        this.cloudClientManager = CloudClientManager.getInstance(context);
    }

    /**
     * The context of the first caller is kept for the singleton's whole life; contexts passed in
     * later calls are ignored.
     */
    public static synchronized RemoteConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConnectionManager(context);
        }
        return instance;
    }

    public RemoteTunnel getTunnel(String host, int remotePort){
        String key = host + ":" + remotePort;
        return tunnels.get(key);
    }

    public RemoteTunnel getTunnelByKey(String key){
        return tunnels.get(key);
    }

    public RemoteTunnel getOrCreateTunnel(int index, int remotePort) {
        // Example: uuid "abc" and port 80 give the key "abc:80", the same form getTunnel builds,
        // so both look up the same entry.
        String key = DeviceManager.associatedList.get(index).device.uuid + ":" + remotePort;
        RemoteTunnel tunnel = getTunnel(DeviceManager.associatedList.get(index).device.uuid, remotePort);
        if (tunnel == null){
            tunnel = new RemoteTunnel(context, DeviceManager.associatedList.get(index).device.uuid, DeviceManager.associatedList.get(index).authToken, remotePort);
            tunnels.put(key, tunnel);
        }
        return tunnel;
    }

    public void connectTunnel(RemoteTunnel tunnel, ConnectionMode mode){
        if(!tunnel.isActive()) {
            tunnel.connect(mode);
        }
    }

    public void closeAll(){
        for (String key : tunnels.keySet()) {
            tunnels.get(key).hangup();
        }
        tunnels.clear();
    }


}

/*
 * Keeps one process-wide map of MqttConnection objects, created lazily by the synchronized
 * getInstance.
 */
package com.quavofen.ndconnect.mqttclient;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MqttConnectionRegistry {

    private static MqttConnectionRegistry instance = null;
    private HashMap<String, MqttConnection> connections = null;

    private MqttConnectionRegistry(Context context){
        this.connections = new HashMap<String, MqttConnection>();
    }

    public static synchronized MqttConnectionRegistry getInstance(Context context) {
        if(instance == null){
            instance = new MqttConnectionRegistry(context);
        }

        return instance;
    }

    public MqttConnection getConnection(String clientId){
        return this.connections.get(clientId);
    }

    /**
     * A connection with an equal key replaces the earlier one.
     */
    public void addConnection(MqttConnection conn){
        this.connections.put(conn.getKey(), conn);
    }

    public Map<String, MqttConnection> getConnections(){
        return this.connections;
    }
}

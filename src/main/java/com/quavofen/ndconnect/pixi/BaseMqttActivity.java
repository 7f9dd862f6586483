/*
 * Adds address bookkeeping on top of PixiRemoteActivity. The LAN helpers pass an address straight
 * to setDeviceInfo or setUserInfo, and the overridden setDeviceInfo copies it into ip and port and
 * sets connected, so the screen reads one pair of fields whichever route was used.
 */
package com.quavofen.ndconnect.pixi;

import android.app.Activity;

/**
 * Base of the sensor screens: reaches the accessory's hub either directly on the LAN
 * (connectHost / connectMqttHost) or through the cloud tunnels of PixiRemoteActivity
 * (startConnection), and keeps the hub's HTTP address (ip, port) and MQTT address
 * (userName = host, userPassword = port) that the screen then uses.
 */
public abstract class BaseMqttActivity extends PixiRemoteActivity {

    Activity activity = this;
    String hostUid;
    String deviceUid;
    String deviceUuid;
    String ip;
    String port;
    boolean connected = false;

    /**
     * The hub's HTTP API is at ip:port.
     */
    protected void connectHost(String ip, String port) {
        setDeviceInfo(ip, port);
    }

    /**
     * The hub's MQTT broker is at ip:port.
     */
    protected void connectMqttHost(String ip, String port) {
        setUserInfo(ip, port);
    }

    /**
     * Opens the cloud tunnels to the hub's HTTP and MQTT ports; their ends are reported through
     * setDeviceInfo / setUserInfo and the onConnection hooks.
     */
    protected void startConnection(String uid) {
        connectRemote(remoteAllFlags);
    }

    @Override
    protected void setDeviceInfo(String deviceName, String deviceId) {
        // The superclass runs first, then the values are copied. Every path that reports a hub
        // HTTP address, local or tunnelled, therefore updates ip, port and connected in the same
        // way.
        super.setDeviceInfo(deviceName, deviceId);
        ip = deviceName;
        port = deviceId;
        connected = true;
    }
}

/*
 * Lifecycle states of an MQTT connection; NONE is the starting state.
 */
package com.quavofen.ndconnect.mqttclient;

enum ConnectionStatus {
    CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE
    ;
}

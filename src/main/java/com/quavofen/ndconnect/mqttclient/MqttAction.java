/*
 * Operations whose completion MqttActionListener routes to a matching handler.
 */
package com.quavofen.ndconnect.mqttclient;

enum MqttAction {
    CONNECT, DISCONNECT, SUBSCRIBE, UNSUBSCRIBE, PUBLISH
    }

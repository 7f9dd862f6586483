/*
 * Reacts to property changes named like "connectionStatus#<id>". The name is split on '#', the id
 * is looked up in the activity's mqttClientManager, and a connected MqttConnection is handed to
 * subscribeMqttEvents.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.mqttclient.MqttConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Subscribes the activity once a named connection reports that it is connected.
 */
final class MotionConnectionChangeListener implements PropertyChangeListener {
    final PixiMotionActivity activity;

    MotionConnectionChangeListener(PixiMotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        final String delims = "[#]";
        // The regex "[#]" matches one '#'. Example: "connectionStatus#abc" gives
        // ["connectionStatus", "abc"], while a name with a second '#' gives three tokens and is
        // skipped.
        final String[] tokens = event.getPropertyName().split(delims);
        if (tokens != null && tokens.length != 0) {
            if (tokens[0].equals("connectionStatus")) {
                // Only the "connectionStatus#<id>" form with exactly two tokens is handled.
                // tokens[1] is the lookup key.
                if (tokens.length == 2) {
                    MqttConnection mqttConnection = activity.mqttClientManager.findConnection(tokens[1]);
                    // An unknown id, or a connection that is not connected, is ignored.
                    if (mqttConnection != null && mqttConnection.isConnected()) {
                        activity.subscribeMqttEvents(mqttConnection);
                    }
                }
            }
        }
    }
}

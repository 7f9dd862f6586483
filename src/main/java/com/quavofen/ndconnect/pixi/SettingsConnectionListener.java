/*
 * Listens for property changes named "name#detail" and reconnects the settings activity's MQTT
 * session on a connectionStatus event while its MQTT connection reports connected.
 */
package com.quavofen.ndconnect.pixi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SettingsConnectionListener implements PropertyChangeListener {
    final SettingsPixiActivity activity;

    SettingsConnectionListener(SettingsPixiActivity activity) {
        this.activity = activity;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String eventString = event.getPropertyName();
        String[] event1 = eventString.split("#");
        // For example, "connectionStatus#abc" splits into ["connectionStatus", "abc"] and matches
        // on the first part alone; the connection state is read from the activity, not from the
        // event.
        if (event1 != null && event1.length != 0 && event1[0].equals("connectionStatus") && this.activity.mqttConnection.isConnected()) {
            this.activity.connectMqtt();
        }

    }
}

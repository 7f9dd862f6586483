/*
 * Reacts to "connectionStatus#id" property changes by looking up that MQTT connection and either
 * subscribing the thermal activity to its events or scheduling a reconnect.
 */
package com.quavofen.ndconnect.pixi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.quavofen.ndconnect.mqttclient.MqttConnection;

class ThermalConnectionListener implements PropertyChangeListener {
    final PixiThermalActivity activity;

    ThermalConnectionListener(PixiThermalActivity activity) {
        this.activity = activity;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        String eventString = event.getPropertyName();
        String[] event1 = eventString.split("#");

        if (event1 != null && event1.length != 0) {
            // Exactly two parts are required because the second part is the connection key; for
            // example, "connectionStatus#c1" looks up "c1".
            if (event1[0].equals("connectionStatus") && event1.length == 2) {

                MqttConnection connection = this.activity.mqttClientManager.getConnection(event1[1]);
                if (connection != null) {
                    if (connection.isConnected()) {
                        this.activity.subscribeMqttEvents(connection);

                    } else if (!connection.isActive()) {
                        // A connection that is neither connected nor active triggers
                        // refreshRunnable after 3 s. An active but unconnected connection is left
                        // alone.
                        this.activity.handler2.postDelayed(this.activity.refreshRunnable, 3000);
                    }
                }
            }

        }
    }
}

/*
 * Reacts to connection status events from the MQTT client manager. A live connection gets the
 * sensor topics subscribed, while an inactive, unconnected one triggers a reconnect attempt one
 * second later through ReconnectTask.
 */
package com.quavofen.ndconnect;

import android.os.Handler;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.quavofen.ndconnect.mqttclient.MqttConnection;

class SensorEventListener implements PropertyChangeListener
{   final AtmosphereSensorActivity activity;

    SensorEventListener(AtmosphereSensorActivity father)
    {
        activity = father;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // Property name has the form "connectionStatus#<connection key>"
        String properties[] = event.getPropertyName().split("#");
        if (properties == null || properties.length == 0)
            return ;

        if (properties[0].equals("connectionStatus") == false)
            return ;

        // Names like "connectionStatus" alone or "connectionStatus#a#b" are ignored; only a name
        // with exactly one key after the marker is looked up.
        if (properties.length != 2)
            return ;

        MqttConnection conn = activity.mqttClientManager.getConnection(properties[1]);
        if (conn == null)
            return ;

        // A connection that is not connected but still active gets no action, so a retry is queued
        // only when nothing is in progress.
        if (conn.isConnected())
        {
            activity.subscribeSensorTopics(conn);
        }
        else if (conn.isActive() == false)
        {
            // Sleep for 1 sec and try again
            new Handler().postDelayed(new ReconnectTask(this), 1000);
        }
    }
} // SensorEventListener

/*
 * Watches MQTT connection status changes for the smart meter screen. When the watched connection
 * comes up, it subscribes to energy data. When the connection drops and is no longer active, it
 * schedules one reconnect attempt.
 */
package com.quavofen.ndconnect;

import android.os.Handler;

import com.quavofen.ndconnect.mqttclient.MqttConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SmartMeterConnectionListener implements PropertyChangeListener {
	
/*attributes------------------------------------------------*/
	final SmartMeterActivity activity;
	
/*operation-------------------------------------------------*/
	SmartMeterConnectionListener(SmartMeterActivity act) {
		activity = act;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only names of the form "connectionStatus#<uuid>" are handled; for example,
		// "connectionStatus#abc" splits into two parts, and anything with more or fewer parts is
		// ignored.
		final String events[] = evt.getPropertyName().split("#");
		if (events == null || events.length == 0) return;
		if (events[0].equals("connectionStatus") && events.length == 2) {
			final String deviceUuid = events[1];
			MqttConnection connection = activity.mqttClientManager.getConnection(deviceUuid);
			if (connection == null) return;
			if (connection.isConnected()) {
				activity.subscribeEnergy(connection);
			} else if (!connection.isActive()) { // disconnected
				new Handler().postDelayed(new SmartMeterReconnectTask(this), 1000);
			}
		}
	}

}

/*
 * Mirrors connection status for the smart switch screen. The power switch is enabled only while
 * the watched connection is connected, and connecting hands the connection to the activity. A
 * connection that has dropped and is no longer active gets one reconnect attempt, scheduled after
 * 1000 ms.
 */
package com.quavofen.ndconnect;

import android.os.Handler;

import com.quavofen.ndconnect.mqttclient.MqttConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SmartSwitchConnectionListener implements PropertyChangeListener {
	
/*attributes------------------------------------------------*/
	final SmartSwitchActivity activity;

/*operation-------------------------------------------------*/
	SmartSwitchConnectionListener(SmartSwitchActivity act) {
		activity = act;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Expects the form "connectionStatus#<uuid>"; a name with a different prefix or part count
		// leaves the switch state unchanged.
		final String events[] = evt.getPropertyName().split("#");
		if (events == null || events.length == 0) return;
		if (events[0].equals("connectionStatus") && events.length == 2) {
			final String uuid = events[1];
			MqttConnection connection = activity.mqttClientManager.getConnection(uuid);
			if (connection == null) return;
			if (connection.isConnected()) {
				activity.powerSwitch.setEnabled(true);
				activity.connectClient(connection);
			} else {
				activity.powerSwitch.setEnabled(false);
				if (!connection.isActive()) { // disconnected
					new Handler().postDelayed(new SmartSwitchReconnectTask(this), 1000);
				}
			}
		}
	}

}

/*
 * Reacts to MQTT connection-status property changes: once the named connection is up, it
 * subscribes to that connection's events and sends a scan command through it.
 */
package com.quavofen.ndconnect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.util.NdLog;

class PixiConnectionStatusListener implements PropertyChangeListener {

	final ChoosePixiActivity activity;

	PixiConnectionStatusListener(ChoosePixiActivity activity) {
		this.activity = activity;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// property names have the form "<property>#<connection key>"
		String[] p = event.getPropertyName().split("#");
		// A name with more than one part after splitting, or a different property, is ignored;
		// "connectionStatus#abc" gives the connection key "abc".
		if (p != null && (p.length == 2) && p[0].equals("connectionStatus")) {
			MqttConnection connection = MqttClientManager.getInstance(activity.context).getConnection(p[1]);
			NdLog.logDebug("ChoosePixiActivity", "propertyChange():" + (connection != null && connection.isConnected()));
			// The key may no longer map to a connection; a connection that is not connected is
			// only logged.
			if(connection != null){
				if (connection.isConnected()) {
					activity.subscribeEvents(connection);
					activity.sendScanCommand(connection);
				} else {
					NdLog.logDebug("ChoosePixiActivity", connection.toString());
				}
			}
		}
	}

}

/*
 * Reacts to MQTT connection status events for DeviceListActivity. Property names take the form
 * connectionStatus#key, and the key looks up the MqttConnection. A connected one is subscribed to
 * its account's accessories topic; otherwise that account's accessories are cleared from the list.
 */
package com.quavofen.ndconnect;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;

import org.eclipse.paho.client.mqttv3.MqttException;

class ConnectionStatusListener implements PropertyChangeListener {
	final public DeviceListActivity activity;

	ConnectionStatusListener(DeviceListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// For example, connectionStatus#abc splits into [connectionStatus, abc]. Any other prefix,
		// or extra segments such as connectionStatus#a#b, is ignored.
		String[] propari = event.getPropertyName().split("#");
		if (propari == null || propari.length == 0)
			return;
		if (propari[0].equals("connectionStatus") && propari.length == 2) {
			MqttConnection mqc = MqttClientManager.getInstance(activity.context).findConnection(propari[1]);
			if (mqc != null) {
				if (mqc.isConnected()) {
					try {
						MqttClientManager.getInstance(activity.context).subscribe(mqc, new String[] {mqc.getAccount()+"/accessories"});
					} catch (MqttException e) {
						e.printStackTrace();
					}
				} else {
					activity.accessoryManager.clearAccessoriesFor(mqc.getAccount());
					activity.refreshAdapter();
				}
            }
		}
	}
}

/*
 * Reacts to property changes named "connectionStatus#<key>" by looking up that MQTT connection in
 * MqttClientManager. Once the connection is connected, it subscribes it to the account's
 * accessories topic, to each accessory's services topic and to the topic of every enabled
 * characteristic. Accessories come from AccessoryDeviceManager, queried with the connection's
 * account. Each subscribe call catches its own MqttException, so a failed subscription is printed
 * and the rest still go ahead. Events with another name, a malformed name or an unknown key are
 * ignored, and a connection that is not connected gets no subscriptions.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.database.Accessory;
import com.quavofen.ndconnect.mqttclient.MqttClientManager;
import com.quavofen.ndconnect.mqttclient.MqttConnection;
import com.quavofen.ndconnect.mqttclient.ServerEndpoint;
import com.quavofen.ndconnect.util.NdLog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.paho.client.mqttv3.MqttException;

class LauncherConnectionStatusListener implements PropertyChangeListener
{
	final LauncherActivity activity;
	
	LauncherConnectionStatusListener(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String[] strings = evt.getPropertyName().split("#");
		// For example "connectionStatus#abc" splits into two parts and passes with key "abc".
		// "connectionStatus" alone, or "connectionStatus#a#b" with three parts, has the wrong
		// length and is dropped.
		if (strings == null || strings.length == 0 || !strings[0].equals("connectionStatus") || strings.length != 2)
		{
			return;
		}
		// The second part of the name is the connection key; a key the manager does not know gives
		// null and ends the handling.
		MqttConnection connection = MqttClientManager.getInstance(activity.context).getConnection(strings[1]);
		if (connection == null)
		{
			return;
		}

		NdLog.logDebug("LauncherActivity", "PropertyChangeListener::" + connection.getKey() + "\n" + connection.toString());
		if (connection.isConnected())
		{
			try
			{
				MqttClientManager.getInstance(activity.context).subscribe(
						connection,
						new String[] { connection.getAccount() + "/accessories" });
			}
			catch (MqttException e)
			{
				e.printStackTrace();
			}

			// Subscribe to services as well as characteristics that are enabled
			String uuid = connection.getAccount();
			// The account string is the lookup argument for the accessory list, while the topics
			// below use each accessory's own uuid, such as "<uuid>/services".
			for (Accessory accessory : AccessoryDeviceManager.getInstance(activity.context).getDevicesByType(uuid))
			{
				try
				{
					MqttClientManager.getInstance(activity.context).subscribe(
							connection,
							new String[] { accessory.uuid + "/services" });
				}
				catch (MqttException e)
				{
					e.printStackTrace();
				}
				// Only enabled characteristics get a subscription to their topic.
				for (ServerEndpoint endpoint : accessory.characteristics)
				{
					if (endpoint.enabled)
					{
						try
						{
							MqttClientManager.getInstance(activity.context).subscribe(
									connection,
									new String[] { endpoint.getTopic() });
						}
						catch (MqttException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}

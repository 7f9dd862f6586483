package com.quavofen.ndconnect;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

class SmartMeterReconnectTask implements Runnable {
	
/*attributes------------------------------------------------*/
	final SmartMeterConnectionListener listener;

/*operation-------------------------------------------------*/
	SmartMeterReconnectTask(SmartMeterConnectionListener l) {
		listener = l;
	}
	
	public void run() {
		try {
			// selectedDevice indexes DeviceManager.associatedList and is read twice, so the list
			// must not change in between. Failures are only logged, and this task never
			// reschedules itself.
			listener.activity.mqttClientManager.connect(listener.activity.mqttClient, DeviceManager.associatedList.get(listener.activity.selectedDevice).device.uuid, 
					DeviceManager.associatedList.get(listener.activity.selectedDevice).authToken);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
	
}

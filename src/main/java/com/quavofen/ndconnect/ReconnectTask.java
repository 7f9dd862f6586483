package com.quavofen.ndconnect;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Reconnects using the uuid and password of the associated device at activity.selectedDevice.
 * Exceptions are only printed, and nothing here posts another retry.
 */
class ReconnectTask implements Runnable
{   final SensorEventListener listener;

    ReconnectTask(SensorEventListener ln)
    {
        listener = ln;
    }

    @Override
    public void run()
    {
        try {
            // selectedDevice is read when the task runs, not when it was posted.
            listener.activity.mqttClientManager.connect(listener.activity.mqttConnection,
                    DeviceManager.associatedList.
                            get(listener.activity.selectedDevice).device.uuid,
                    DeviceManager.associatedList.
                            get(listener.activity.selectedDevice).authToken);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    } // run
} //ReconnectTask

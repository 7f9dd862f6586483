/*
 * Reacts to property changes from the general-settings fragment's MQTT connection, whose property
 * names carry '#'-separated fields. When a connectionStatus change finds the connection up, it
 * subscribes the fragment's topic; when it finds it down, it disables input and posts the
 * fragment's connectRunnable after 3 seconds. A four-field history entry for a PUBLISH on the
 * fragment's own topic shows a success toast when the message field is "true" and a failure toast
 * for any other value.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.paho.client.mqttv3.MqttException;

class ConnectionChangeListener implements PropertyChangeListener {
    final PixiGeneralSettingFragment f;

    ConnectionChangeListener(PixiGeneralSettingFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        String property = propertyChangeEvent.getPropertyName();
        // e.g. "history#PUBLISH#a/5#true" splits into the kind history, event PUBLISH, topic a/5
        // and message true.
        String[] propertySet = property.split("#");

        if (propertySet != null && propertySet.length != 0) {
            if (propertySet[0].equals("connectionStatus")) {
                // Connection change
                if (f.mqttConnection.isConnected()) {
                    try {
                        f.subscribeTopic(f.topic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Retry the connection after 3 seconds
                    f.handler.postDelayed(f.connectRunnable, 3000L);
                    f.setInputEnabled(false);
                }
            }
            else if (propertySet[0].equals("history")) {
                // History names with any other field count are ignored.
                if (propertySet.length == 4) {
                    String event = propertySet[1];
                    String topic = propertySet[2];
                    String message = propertySet[3];
                    if (event.equals("PUBLISH")) {
                        if (topic.equals(f.topic.getTopic())) {
                            if (message.equals("true")) {
                                // getStringIfAdded returns null when the fragment is detached, so
                                // the toast then gets a null text.
                                ToastHelper.showToast(f.context, f.getStringIfAdded(R.string.pixi_configuration_changed));
                            }
                            else {
                                NdLog.logDebug("PixiGeneralSetting", "Publish failed");
                                ToastHelper.showToast(f.context, f.getStringIfAdded(R.string.pixi_configuration_failed));
                            }
                        }
                    }
                }
            }

        }
    }
}

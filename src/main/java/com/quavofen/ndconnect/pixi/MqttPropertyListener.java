/*
 * Turns property-change events from the MQTT connection into updates on a PixiSensitivityFragment.
 * The event name is split on "#". "connectionStatus" either reports a working connection or
 * disables the controls and schedules a reconnect. "history#PUBLISH#<topic>#<true|false>" settles
 * the sensitivity value that the fragment set before the broker confirmed the publish.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class MqttPropertyListener implements PropertyChangeListener {
    /**
     * Fragment whose package-private fields (connection, handler, topic, sensitivity, listener)
     * this listener reads and writes directly.
     */
    final PixiSensitivityFragment fragment;

    MqttPropertyListener(PixiSensitivityFragment fragment) {
        this.fragment = fragment;
    }

    public void propertyChange(PropertyChangeEvent event) {
        NdLog.logDebug("PixiSensitivity",
                "propertyChange():" + event.getPropertyName());
        String[] parts = event.getPropertyName().split("#");
        if ((parts == null) || (parts.length == 0))
            return;
        if (parts[0].equals("connectionStatus")) {
            if (this.fragment.mqttConnection.isConnected()) {
                ToastHelper.showToast(this.fragment.context, this.fragment
                        .getStringSafe(R.string.mqtt_connection_established));
            } else {
                this.fragment.setControlsEnabled(false);
                // Retries by posting the fragment's connectRunnable after 3000 ms; the fragment
                // removes it again in onPause.
                this.fragment.handler.postDelayed(this.fragment.connectRunnable, 3000L);
                ToastHelper.showToast(this.fragment.context, this.fragment
                        .getStringSafe(R.string.mqtt_connection_lost));
            }
        } else {
            if (!parts[0].equals("history"))
                return;
            NdLog.logDebug("PixiSensitivity", "MyChangeListener::propertyChange()"
                    + event.getPropertyName());
            // Only four-part history names are handled, for example "history#PUBLISH#topic#true";
            // any other length is ignored.
            if (parts.length == 4) {
                String action = parts[1];
                String topic = parts[2];
                String success = parts[3];
                if ((action.equals("PUBLISH"))
                        && (topic.equals(this.fragment.sensitivityTopic.getTopic()))) {
                    if (success.equals("true")) {
                        // The stored topic value and the listener callback only change when a
                        // listener is set; the success toast shows either way.
                        if (this.fragment.listener != null) {
                            this.fragment.sensitivityTopic.value = String
                                    .valueOf(this.fragment.sensitivity);
                            this.fragment.listener.onSensitivityChanged(this.fragment.sensitivity);
                        }
                        ToastHelper.showToast(this.fragment.context, this.fragment
                                .getStringSafe(R.string.pixi_configuration_changed));
                    } else {
                        // Rolls the optimistic value back to the last confirmed one kept in
                        // sensitivityTopic.value, and re-checks the matching radio button.
                        this.fragment.sensitivity = Integer.valueOf(
                                this.fragment.sensitivityTopic.value).intValue();
                        this.fragment.updateSensitivityStatus(this.fragment.sensitivity);
                        ToastHelper.showToast(this.fragment.context, this.fragment
                                .getStringSafe(R.string.pixi_configuration_failed));
                    }
                }
            }
        }
    }
}

/*
 * Reacts to property changes from the fragment's MQTT connection, whose names are split on '#'. A
 * "connectionStatus" change subscribes if the connection is now connected; otherwise it disables
 * the seek bar and posts the fragment's connectRunnable after 3000 ms. A four-part name of the
 * form history#PUBLISH#topic#result shows a success toast when the result is "true" and a failure
 * toast otherwise. The toast appears only when the topic equals the "fe03" characteristic's topic.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class StatusChangeListener implements PropertyChangeListener {
    final HumiditySettingFragment fragment;

    StatusChangeListener(HumiditySettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        NdLog.logDebug("HumiditySetting", "propertyChange():" + event.getPropertyName());
        final String prop = event.getPropertyName();
        final String delims = "[#]";
        // The pattern "[#]" is a character class, so the name is split at each literal '#'.
        final String[] tokens = prop.split(delims);
        if (tokens != null && tokens.length != 0) {
            if (tokens[0].equals("connectionStatus")) {
                if (fragment.mqttConnection.isConnected()) {
                    fragment.subscribe();
                } else {
                    fragment.setSeekBarEnabled(false);
                    fragment.handler.postDelayed(fragment.connectRunnable, 3000);
                }
            } else if (tokens[0].equals("history")) {
                NdLog.logDebug("Debug","MyChangeListener::propertyChange()"+event.getPropertyName());
                if (tokens.length == 4) {
                    final String action = tokens[1], hostPort = tokens[2], reason = tokens[3];
                    // History entries with any other action or topic are ignored.
                    if (action.equals("PUBLISH") && hostPort.equals(fragment.characteristic.getTopic()))
                    {
                        if (reason.equals("true"))
                        {
                            ToastHelper.showToast(fragment.context, fragment.getStringOrLog(R.string.pixi_configuration_changed));
                        }
                        else
                        {
                            ToastHelper.showToast(fragment.context, fragment.getStringOrLog(R.string.pixi_configuration_failed));
                        }
                    }
                }
            }
        }
    }
}

/*
 * Handles MQTT property changes for the temperature-setting fragment, in the form of '#'-separated
 * names. A connectionStatus event either subscribes to the threshold topic or disables the seek
 * bar and retries in 3 s. A four-part history event reporting a PUBLISH to the threshold topic
 * shows a success or failure toast.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ThermalSettingChangeListener implements PropertyChangeListener {
    final TemperatureSettingFragment fragment;

    ThermalSettingChangeListener(TemperatureSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        NdLog.logDebug("TempSetting", "propertyChange():" + event.getPropertyName());

        String eventString = event.getPropertyName();
        String[] event1 = eventString.split("#");

        if (event1 != null && event1.length != 0) {

            if (event1[0].equals("connectionStatus")) {
                if (this.fragment.mqttClient.isConnected()) {
                    // The subscription only happens once the client reports connected; otherwise
                    // the seek bar stays disabled until a later connect succeeds.
                    this.fragment.subscribeThreshold();
                } else {
                    this.fragment.setSeekBarEnabled(false);
                    this.fragment.handler.postDelayed(this.fragment.connectRunnable, 3000);
                }
            } else if (event1[0].equals("history")) {

                NdLog.logDebug("Debug", "MyChangeListener::propertyChange()" + event.getPropertyName());
                // History names must split into exactly four parts, for example
                // "history#PUBLISH#<topic>#true"; any other count is ignored.
                if (event1.length == 4) {
                    String action = event1[1];
                    String topic = event1[2];
                    String result = event1[3];

                    if (action.equals("PUBLISH") && topic.equals(this.fragment.thresholdCharacteristic.getTopic())) {
                        // Only the exact string "true" counts as success; any other result shows
                        // the failure toast.
                        if (result.equals("true")) {
                            ToastHelper.showToast(this.fragment.context, this.fragment.getStringSafe(R.string.pixi_configuration_changed));
                        } else {
                            ToastHelper.showToast(this.fragment.context, this.fragment.getStringSafe(R.string.pixi_configuration_failed));
                        }
                    }
                }
            }

        }
    }
}

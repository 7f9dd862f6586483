/*
 * Turns property-change events from the MQTT connection into updates on the owning
 * PixiSettingsFragment, reaching straight into its package-visible fields. The property name is
 * split on '#'. A "connectionStatus" event either starts the service subscription or greys out the
 * controls. A four-part "history" event reports the outcome of a SUBSCRIBE, UNSUBSCRIBE or PUBLISH
 * on the motion or threshold endpoint, and this listener updates the enabled flag, the switch, the
 * host callback or a toast.
 */
package com.quavofen.ndconnect.pixi;

import com.quavofen.ndconnect.R;
import com.quavofen.ndconnect.util.NdLog;
import com.quavofen.ndconnect.util.ToastHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConnectionStatusListener implements PropertyChangeListener {
    /**
     * Fragment whose state this listener changes; it must already have views, since the branches
     * below touch the switch and the toasts.
     */
    final PixiSettingsFragment owner;

    ConnectionStatusListener(PixiSettingsFragment owner) {
        this.owner = owner;
    }
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // A name like "history#SUBSCRIBE#topicA#true" yields four tokens: action, topic, and
        // outcome string.
        String[] tokens = event.getPropertyName().split("#");
        if (tokens == null || tokens.length == 0) return;
        
        if (tokens[0].equals("connectionStatus")) {
            // The event does not say what changed, so the current state is read back from the
            // connection itself.
            if (owner.mqttConnection.isConnected()) {
                owner.subscribeServices();
            }
            else {
                owner.setControlsEnabled(false);
            }
        }
        else if (tokens[0].equals("history")) {
            // History names with any other token count are ignored, so a malformed name never
            // causes an out-of-range index.
            if (tokens.length != 4) {
                return;
            }
            String action = tokens[1];
            String uuid = tokens[2];
            String status = tokens[3];
            if (action.equals("SUBSCRIBE")) {
                if (owner.motionService != null && uuid.equals(owner.motionService.getTopic())) {
                    if (status.equals("true")) {
                        NdLog.logDebug("PixiSettingsFragment", "Subscribe successed");
                        owner.motionService.enabled = true;
                        owner.settingsListener.onMotionStateChanged(true);
                    }
                    else {
                        // The enabled flag is cleared before the switch is unchecked, so the
                        // fragment's onCheckedChanged sees equal values and sends no new request.
                        owner.motionService.enabled = false;
                        owner.motionAlertSwitch.setChecked(false);
                        NdLog.logDebug("PixiSettingsFragment", "Subscribe failed");
                    }
                }
            }
            else if (action.equals("UNSUBSCRIBE")) {
                if (owner.motionService != null && uuid.equals(owner.motionService.getTopic())) {
                    if (status.equals("true")) {
                        NdLog.logDebug("PixiSettingsFragment", "Unsubscribe successed");
                        owner.motionService.enabled = false;
                        owner.settingsListener.onMotionStateChanged(false);
                    }
                    else {
                        NdLog.logDebug("PixiSettingsFragment", "unsubscribe failed");
                        // Re-checking the switch matches a still-true enabled flag, so
                        // onCheckedChanged does not unsubscribe again.
                        owner.motionAlertSwitch.setChecked(true);
                    }
                }
            }
            else if (action.equals("PUBLISH")) {
                // Only publishes to the threshold endpoint's topic produce a toast; saveDeviceName
                // publishes the new name there.
                if (uuid.equals(owner.thresholdDevice.getTopic())) {
                    if (status.equals("true")) {
                        ToastHelper.showToast(owner.activity, owner.getStringSafe(R.string.pixi_configuration_changed));
                    }
                    else {
                        NdLog.logDebug("PixiSettingsFragment", "Publish failed");
                        ToastHelper.showToast(owner.activity, owner.getStringSafe(R.string.pixi_configuration_failed));
                    }
                }
            }
        }
    }
}

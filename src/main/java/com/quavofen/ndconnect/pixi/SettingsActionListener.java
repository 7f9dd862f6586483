/*
 * Callbacks the host implements to handle settings row taps and motion-alert state changes from
 * the fragment.
 */
package com.quavofen.ndconnect.pixi;

public interface SettingsActionListener {
    public void onGeneralClicked();
    public void onMotionClicked();
    public void onMotionStateChanged(boolean active);
    public void onGroupedCamClicked();
    public void onTemperatureClicked();
    public void onHumidityClicked();
}

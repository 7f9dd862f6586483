/*
 * Implemented by the activity hosting a ThermalFragment to receive taps on its readings and the
 * selection reset.
 */
package com.quavofen.ndconnect.pixi;

public interface ThermalFragmentCallback {

	public void onTemperatureClicked();
	public void onHumidityClicked();
	public void onSelectionCleared();
}

package com.quavofen.ndconnect.pixi;

/**
 * Three request callbacks: general, sensitivity and humidity.
 */
public interface PixiPanelListener {
  public abstract void onGeneralRequested();
  public abstract void onSensitivityRequested();
  public abstract void onHumidityRequested();
}

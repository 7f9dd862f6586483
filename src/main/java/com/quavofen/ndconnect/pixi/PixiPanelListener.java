package com.quavofen.ndconnect.pixi;

/**
 * Three request callbacks: general, sensitivity and humidity. As host of EventDetailFragment it
 * also hears that the detail is shown, that delete was confirmed and that the recording was saved
 * to the phone.
 */
public interface PixiPanelListener {
  public abstract void onGeneralRequested();
  public abstract void onSensitivityRequested();
  public abstract void onHumidityRequested();
  public abstract void onEventDetailReady();
  public abstract void onDeleteRequested();
  public abstract void onRecordingSaved();
}

package com.quavofen.ndconnect.pixi;

/**
 * Host of EventDetailFragment: the detail is shown, delete was confirmed, the recording was saved
 * to the phone, the bookmark changed.
 */
public interface PixiPanelListener {
  public abstract void onEventDetailReady();
  public abstract void onDeleteRequested();
  public abstract void onRecordingSaved();
  public abstract void onBookmarkChanged();
}

/*
 * Hook called by the switch-on guide's Next button, just before that dialog is dismissed.
 */
package com.quavofen.ndconnect;

public interface GuideNextCallback {
    void onGuideNext();
}

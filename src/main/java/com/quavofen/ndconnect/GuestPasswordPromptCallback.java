/*
 * Handles the prompt raised after guest sharing is saved: yes opens password settings for the
 * "guest" target, and no does nothing.
 */
package com.quavofen.ndconnect;

import com.quavofen.ndconnect.util.DualChoiceListener;

class GuestPasswordPromptCallback implements DualChoiceListener {
    final SettingsSaveTask saver;

    GuestPasswordPromptCallback(SettingsSaveTask saver) {
        this.saver = saver;
    }

    public void onPositive() {
        this.saver.activity.openPasswordSettings("guest");
    }

    public void onNegative() {
    }
}

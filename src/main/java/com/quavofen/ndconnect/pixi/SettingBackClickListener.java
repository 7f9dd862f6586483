/*
 * Forwards a tap on the settings screen's back control to the host activity's back-press handling.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class SettingBackClickListener implements View.OnClickListener {
    final PixiGeneralSettingFragment f;

    SettingBackClickListener(PixiGeneralSettingFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void onClick(View view) {
        f.getActivity().onBackPressed();
    }
}

/*
 * Forwards a tap on the accessory screen's back control to the host activity's back-press
 * handling.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class AccessoryBackClickListener implements View.OnClickListener {
    final PixiAccessoryFragment f;

    AccessoryBackClickListener(PixiAccessoryFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void onClick(View view) {
        f.getActivity().onBackPressed();
    }
}

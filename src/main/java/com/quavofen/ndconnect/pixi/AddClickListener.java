/*
 * Asks the owning accessory fragment to open its device chooser when the add control is tapped.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;

class AddClickListener implements View.OnClickListener {
    final PixiAccessoryFragment f;

    AddClickListener(PixiAccessoryFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void onClick(View view) {
        f.openDeviceChooser();
    }
}

package com.quavofen.ndconnect.pixi;

import android.view.View;

/**
 * The back arrow acts like the system back key.
 */
class BackClickListener implements View.OnClickListener {
    final PixiSettingsFragment owner;

    BackClickListener(PixiSettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.getActivity().onBackPressed();
    }
}

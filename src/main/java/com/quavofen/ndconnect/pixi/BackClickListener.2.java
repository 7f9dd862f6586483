package com.quavofen.ndconnect.pixi;

import android.view.View;

/**
 * Back arrow that forwards to the activity's back handling.
 */
class BackClickListener implements View.OnClickListener {
    final PixiSensitivityFragment fragment;

    BackClickListener(PixiSensitivityFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.getActivity().onBackPressed();
    }
}

package com.quavofen.ndconnect.pixi;

import android.app.Fragment;
import android.view.View;

/**
 * Maps the back arrow of a settings fragment (humidity, sensitivity, main settings) to the host
 * activity's back handling, like the system back key.
 */
final class BackClickListener implements View.OnClickListener {
    final Fragment fragment;

    BackClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }
}

package com.quavofen.ndconnect.pixi;

import android.view.View;

/**
 * Maps the back arrow to the host activity's back handling.
 */
final class BackClickListener implements View.OnClickListener {
    final HumiditySettingFragment fragment;

    BackClickListener(HumiditySettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.getActivity().onBackPressed();
    }
}

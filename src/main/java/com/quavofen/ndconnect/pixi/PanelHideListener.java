/*
 * Hides the events fragment's date panel when its hide animation finishes.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;
import android.view.animation.Animation;

class PanelHideListener implements Animation.AnimationListener{
    final ThermoEventsFragment fragment;

    PanelHideListener(ThermoEventsFragment frag){
        fragment = frag;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Setting GONE only at the end lets the animation play on a visible panel and then frees
        // its layout space.
        fragment.datePanel.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}

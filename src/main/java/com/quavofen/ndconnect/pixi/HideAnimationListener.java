/*
 * Sets the fragment's dateSelectorLayout to GONE when the animation it listens to ends, so the
 * layout takes no space afterwards. Start and repeat events are ignored.
 */
package com.quavofen.ndconnect.pixi;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {

    final EventListFragment fragment;


    HideAnimationListener(final EventListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        // Do nothing
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        fragment.dateSelectorLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        // Do nothing
    }
}

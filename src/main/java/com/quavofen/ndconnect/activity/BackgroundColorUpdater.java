/*
 * Animation listener that applies each frame's animated value to one view as its background color.
 */
package com.quavofen.ndconnect.activity;

import android.animation.ValueAnimator;
import android.view.View;

class BackgroundColorUpdater implements ValueAnimator.AnimatorUpdateListener {
    final StorageBrowserFragment owner;
    private final View target;

    BackgroundColorUpdater(StorageBrowserFragment storageBrowserFragment, View view) {
        this.owner = storageBrowserFragment;
        this.target = view;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animated value must be an Integer color, as an ARGB evaluator gives, or the cast
        // throws.
        this.target.setBackgroundColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
    }
}

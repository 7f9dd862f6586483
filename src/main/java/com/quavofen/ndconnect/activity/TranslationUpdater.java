/*
 * Animation listener that moves the storage info panel and the browser frame together by each
 * animated offset, then recomputes the frame's height from that offset.
 */
package com.quavofen.ndconnect.activity;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

class TranslationUpdater implements ValueAnimator.AnimatorUpdateListener {
    final StorageBrowserFragment owner;

    TranslationUpdater(StorageBrowserFragment storageBrowserFragment) {
        this.owner = storageBrowserFragment;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        float translation = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.owner.storageInfo.setTranslationY(translation);
        this.owner.browserFrame.setTranslationY(translation);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.owner.browserFrame.getLayoutParams();
        // The height grows as the offset goes negative: with browserLayout 1000 px, storageInfo
        // 200 px and offset -150, it is 150 + 1000 - 200 = 950 before margins. The cast needs
        // browserFrame inside a LinearLayout.
        layoutParams.height = (((int) (-translation)) + this.owner.browserLayout.getHeight()) - this.owner.storageInfo.getHeight();
        layoutParams.height -= layoutParams.topMargin + layoutParams.bottomMargin;
        this.owner.browserFrame.requestLayout();
    }
}

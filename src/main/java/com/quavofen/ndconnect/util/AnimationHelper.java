/*
 * Starts slide animations loaded from resources on a view; only the upward slide takes a listener,
 * which lets callers act when it ends.
 */
package com.quavofen.ndconnect.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quavofen.ndconnect.R;

/**
 * 
 * Helper class that has common animation methods
 *
 */
public class AnimationHelper {

	public static void slideDown(Context context, View view) {
		view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_down));
	}
	
	public static void slideUp(Context context, View view, Animation.AnimationListener listener) {
		Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);
		// The listener is set before the animation starts, so none of its callbacks are missed.
		slideUp.setAnimationListener(listener);
		view.startAnimation(slideUp);
	}
	
}

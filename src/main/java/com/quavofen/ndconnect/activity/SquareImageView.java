/*
 * ImageView that ignores its measured height and takes its measured width as the height, so it
 * always draws as a square.
 */
package com.quavofen.ndconnect.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass measures first, so getMeasuredWidth holds the width before it is reused
		// as the height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Height follows the measured width
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}

package com.quavofen.ndconnect;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccessoryPageTransformer implements ViewPager.PageTransformer
{
	final LauncherActivity activity;

	public AccessoryPageTransformer(LauncherActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void transformPage(View page, float position)
	{
		View icon = page.findViewById(R.id.textview_device_icon);
		if (position < -1)
		{ // [-Infinity,-1)
			// This page is way off-screen to the left.
		}
		else if (position <= 0)
		{ // [-1,0]
			if (icon != null)
			{
				// The icon fades as the page moves left: position -0.25 gives alpha 0.5, and -0.5
				// gives 0.
				icon.setAlpha(1 + 2 * position);
			}
		}
		else if (position <= 1)
		{ // (0,1]
			if (icon != null)
			{
				// Mirror of the left side: position 0.25 gives alpha 0.5.
				icon.setAlpha(1 - 2 * position);
			}
		}
		else
		{ // (1,+Infinity]
			// This page is way off-screen to the right.
		}
	}

}

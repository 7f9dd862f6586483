package com.quavofen.ndconnect.bitmapfun.ui;

import android.support.v4.view.ViewPager;

import com.quavofen.ndconnect.util.DeviceUtil;

class ActivityPageListener extends ViewPager.SimpleOnPageChangeListener {
    final ImageDetailActivity activity;

    ActivityPageListener(ImageDetailActivity parentActivity) {
        super();
        activity = parentActivity;
    }

    /**
     * Takes the new page position. The title is updated only on Honeycomb or later, where the
     * action bar exists; currentIndex always.
     */
    @Override
    public void onPageSelected(int value) {
        if (DeviceUtil.isHoneycombOrLater()) {
            activity.getActionBar().setTitle(activity.getDecodedFileName(value));
        }
        activity.currentIndex = value;
    }
}

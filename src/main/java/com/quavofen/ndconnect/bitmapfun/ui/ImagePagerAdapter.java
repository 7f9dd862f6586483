package com.quavofen.ndconnect.bitmapfun.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ak;

/**
 * One ImageDetailFragment per position. The count follows ImageEntries.items, so removals change
 * it.
 */
class ImagePagerAdapter extends ak {
    final ImageDetailActivity activity;

    public ImagePagerAdapter(ImageDetailActivity parentActivity, FragmentManager fm) {
        super(fm);
        activity = parentActivity;
    }

    @Override
    public int b() {
        return ImageEntries.items.size();
    }

    @Override
    public Fragment a(int position) {
        // A new fragment is built on each call, carrying only its position.
        Fragment fragment = ImageDetailFragment.newInstance(position);
        return fragment;
    }
}

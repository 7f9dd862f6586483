/*
 * Pages over the shared ImageEntries list, one fragment per position. The count is read live, so
 * list changes take effect after notifyDataSetChanged, and fragment state is saved as pages leave.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class ImagePagerAdapter extends FragmentStatePagerAdapter {
    final ImageDetailActivity activity;

    public ImagePagerAdapter(ImageDetailActivity parentActivity, FragmentManager fm) {
        super(fm);
        activity = parentActivity;
    }

    @Override
    public int getCount() {
        return ImageEntries.items.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = ImageDetailFragment.newInstance(position);
        return fragment;
    }
}

/*
 * Relays photo-view taps on the fragment's image to onClick of the hosting ImageDetailActivity,
 * and ignores taps when the fragment has any other host or none.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.view.View;

class ViewTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
    final ImageDetailFragment fragment;

    ViewTapListener(ImageDetailFragment f) {
        fragment = f;
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        if (ImageDetailActivity.class.isInstance(fragment.getActivity())) {
            ((ImageDetailActivity) fragment.getActivity()).onClick(view);
        }
    }
}

package com.quavofen.ndconnect.bitmapfun.ui;

import android.view.View;

/**
 * Passes image taps to ImageDetailActivity.onClick and ignores them when the fragment has any
 * other host.
 */
class ViewTapListener implements b.a.a.a.l {
    final ImageDetailFragment fragment;

    ViewTapListener(ImageDetailFragment f) {
        fragment = f;
    }

    @Override
    public void a(View view, float x, float y) {
        if (ImageDetailActivity.class.isInstance(fragment.getActivity())) {
            ((ImageDetailActivity) fragment.getActivity()).onClick(view);
        }
    }
}

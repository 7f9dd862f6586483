/*
 * Adds a fixed gap, in pixels, below every item of a RecyclerView.
 */
package com.quavofen.ndconnect.pixi;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration{
    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so the last item also gets the gap and there is none
        // above the first.
        outRect.bottom = spacing;
    }
}

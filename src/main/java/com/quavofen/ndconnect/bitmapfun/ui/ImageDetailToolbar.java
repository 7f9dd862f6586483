/*
 * A bottom-anchored bar of move, copy and delete buttons whose clicks go to the hosting context
 * when it implements ToolbarActionListener. setAnchorView must be called first: it inflates and
 * binds the bar, and it records the parent that show adds the toolbar to and hide removes it from.
 * toolbarShown records whether the bar is attached, so a repeated show or hide does nothing.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.quavofen.ndconnect.R;

/**
 * Toolbar with move, copy and delete buttons, shown at the bottom of an anchor view.
 */
public class ImageDetailToolbar extends FrameLayout {
    private Context context;
    private ImageButton moveButton, copyButton, deleteButton;
    private View toolbarView;

    /**
     * Stays null when the context does not implement ToolbarActionListener, because the failed
     * cast is swallowed.
     */
    ToolbarActionListener actionListener;

    private ViewGroup anchorView;

    private boolean toolbarShown;

    private OnClickListener moveListener = new MoveClickListener(this);

    private OnClickListener copyListener = new CopyClickListener(this);

    private OnClickListener deleteListener = new DeleteClickListener(this);

    public ImageDetailToolbar(final Context context) {
        super(context);
        this.context = context;
        try {
            actionListener = (ToolbarActionListener) context;
        } catch (final ClassCastException e) {
            /*no-op*/
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Buttons are bound here only if createToolbar has already inflated the layout.
        if (toolbarView != null) {
            bindButtons(toolbarView);
        }
    }

    public void setAnchorView(final ViewGroup anchor) {
        this.anchorView = anchor;

        final LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Clearing first means repeated calls leave exactly one inflated bar inside.
        removeAllViews();
        final View v = createToolbar();
        addView(v, params);
    }

    protected View createToolbar() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setAnchorView attaches it with match-parent params.
        toolbarView = inflater.inflate(R.layout.image_detail_toolbar, null);
        bindButtons(toolbarView);
        return toolbarView;
    }

    private void bindButtons(View toolbarView) {
        moveButton = (ImageButton) toolbarView.findViewById(R.id.moveImageButton);
        copyButton = (ImageButton) toolbarView.findViewById(R.id.copyImageButton);
        deleteButton = (ImageButton) toolbarView.findViewById(R.id.deleteImageButton);
        moveButton.setOnClickListener(moveListener);
        copyButton.setOnClickListener(copyListener);
        deleteButton.setOnClickListener(deleteListener);
    }

    public void show() {
        if (!toolbarShown && anchorView != null) {
            // Full width and content height, placed at the bottom when the anchor lays children
            // out as a FrameLayout.
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            anchorView.addView(this, params);
            toolbarShown = true;
        }
    }

    public void hide() {
        if (toolbarShown && anchorView != null) {
            try {
                // An IllegalArgumentException from the removal is ignored, and the flag is reset
                // either way.
                anchorView.removeView(this);
            }catch (IllegalArgumentException e) {
                ;
            }
            toolbarShown = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a cancelled gesture toggles visibility; every touch is consumed by returning true.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (!toolbarShown) {
                show();
            } else {
                hide();
            }
        }
        return true;
    }
}

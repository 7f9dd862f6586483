/*
 * Callbacks that the toolbar's move, copy and delete buttons invoke on the hosting context.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

public interface ToolbarActionListener {
    void onMove();
    void onCopy();
    void onDelete();
}

/*
 * Three item layouts, icons, list and gallery, each a plain constant with no data.
 */
package com.quavofen.ndconnect;

public enum ViewMode
{
    ICONS_VIEW,
    LIST_VIEW,
    GALLERY_VIEW
}

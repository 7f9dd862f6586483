/*
 * Static list of image entries that fragments read by index.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import java.util.ArrayList;
import java.util.List;

public class ImageEntries {
    public static List<ImageDetailClass> items = new ArrayList<ImageDetailClass>();
}

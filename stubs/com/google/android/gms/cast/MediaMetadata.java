// Stand-in for MediaMetadata of Google Play services' cast API (com.google.android.gms.cast; not served by any registry).
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;

/** What a media item is (its type), its text fields by key and its pictures. */
public class MediaMetadata {
    private final int mediaType;
    private final Bundle fields = new Bundle();
    private final List<WebImage> images = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Takes any key, whereas Play services throws IllegalArgumentException for a known key of
     * another type.
     */
    public void putString(String key, String value) {
        fields.putString(key, value);
    }

    public void addImage(WebImage image) {
        images.add(image);
    }

}

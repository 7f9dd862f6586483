// Stand-in for WebImage of Google Play services (com.google.android.gms.common.images; not served by any registry).
package com.google.android.gms.common.images;

import android.net.Uri;

/** A picture on the web, by its address. */
public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        // Accepts null, whereas Play services throws IllegalArgumentException.
        this.url = url;
    }

}

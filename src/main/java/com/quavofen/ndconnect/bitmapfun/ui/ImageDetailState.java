/*
 * Per-screen state that the activity keeps across configuration changes, including the running
 * download intent.
 */
package com.quavofen.ndconnect.bitmapfun.ui;

import android.content.Intent;

class ImageDetailState {
    Intent serviceIntent;
    int startIndex;
    int storageType;
    String deviceUid;
}

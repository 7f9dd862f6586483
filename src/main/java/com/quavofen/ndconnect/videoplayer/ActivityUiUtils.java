/*
 * Turns player and cast failures into long toasts. showError picks one of three string resources
 * by exception type and passes it to showToast.
 */
package com.quavofen.ndconnect.videoplayer;

import android.content.Context;
import android.widget.Toast;

import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavofen.ndconnect.R;

/**
 * Messages the video player shows to the user.
 */
final class ActivityUiUtils {

    /**
     * Private, so the static helpers are never used through an instance.
     */
    private ActivityUiUtils() {
    }

    /**
     * Tells the user that a cast action failed, naming a lost or suspended connection.
     */
    static void showError(Context context, Exception e) {
        // The first matching check wins, and any other exception type gets the generic failure
        // text.
        if (e instanceof TransientNetworkDisconnectionException) {
            showToast(context, R.string.connection_temp_lost);
        } else if (e instanceof NoConnectionException) {
            showToast(context, R.string.cast_connection_lost);
        } else {
            showToast(context, R.string.failed_to_perform_action);
        }
    }

    static void showToast(Context context, int resId) {
        Toast.makeText(context, context.getString(resId), Toast.LENGTH_LONG).show();
    }
}

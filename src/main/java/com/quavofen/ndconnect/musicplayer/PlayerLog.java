/*
 * Sends player messages to NdLog under one tag. A Throwable goes to the error log with its message
 * and stack trace; anything else, null included, is logged as debug text through String.valueOf.
 */
package com.quavofen.ndconnect.musicplayer;

import com.quavofen.ndconnect.util.NdLog;

/**
 * Debug log of the music player: a message, or an exception with its stack trace.
 */
final class PlayerLog {

    private static final String TAG = "MediaPlaybackService";

    private PlayerLog() {
    }

    static void log(Object o) {
        if (o instanceof Throwable) {
            NdLog.logErrorWithThrowable(TAG, ((Throwable) o).getMessage(), (Throwable) o);
        } else {
            NdLog.logDebug(TAG, String.valueOf(o));
        }
    }
}

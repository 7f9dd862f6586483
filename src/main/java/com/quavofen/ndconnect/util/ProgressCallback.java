/*
 * Receives the cumulative number of bytes transferred so far during an upload or download.
 */
package com.quavofen.ndconnect.util;

public interface ProgressCallback {
    void onProgress(long progressBytes);
}

package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.provider.FileEntry;

import java.util.List;

/**
 * Events that a file load reports back to the screen that hosts it.
 */
public interface LoadCallback {
    void onAccessDenied();

    void onEmpty();

    /**
     * Hands the entries chosen in dir over for a copy (type 1), move (2) or rip (5), with the
     * device they are on (uid, ip, port) and its partition.
     */
    void onFilesLoaded(int type, String uid, String ip, String port, String dir, List<FileEntry> entries, String partition);

    void onLoadStart();

    void onUnauthorized();
}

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
     * currentPath is passed separately from path, so callers can tell the two apart.
     */
    void onFilesLoaded(int type, String name, String path, String host, String user, List<FileEntry> entries, String currentPath);

    void onLoadStart();
}

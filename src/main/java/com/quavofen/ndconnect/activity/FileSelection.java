/*
 * Plain holder for one saved listing: its entries, directory, scroll position array and sort mode,
 * tied to the fragment that made it.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.provider.FileEntry;

import java.util.List;

public class FileSelection {
    final StorageBrowserFragment owner;
    protected List<FileEntry> entries;
    protected String directory;
    protected int[] scrollPosition;
    protected int sortMode;

    /**
     * The list and array are stored as given, not copied, so later changes by the caller show
     * here.
     */
    FileSelection(StorageBrowserFragment storageBrowserFragment, List items, int[] positions, String path, int sortOrder) {
        this.owner = storageBrowserFragment;
        this.entries = items;
        this.scrollPosition = positions;
        this.directory = path;
        this.sortMode = sortOrder;
    }
}

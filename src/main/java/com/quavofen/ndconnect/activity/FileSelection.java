package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.provider.FileEntry;

import java.util.List;

/**
 * Holds a selection: the items, positions into them, the path and the sort order. The list and the
 * array are stored as given, not copied.
 */
public class FileSelection {
    final StorageBrowserFragment owner;
    protected List<FileEntry> items;
    protected String path;
    protected int[] positions;
    protected int sortOrder;

    FileSelection(StorageBrowserFragment storageBrowserFragment, List items, int[] positions, String path, int sortOrder) {
        this.owner = storageBrowserFragment;
        this.items = items;
        this.positions = positions;
        this.path = path;
        this.sortOrder = sortOrder;
    }
}

/*
 * Callback that receives a code, a directory and the FileEntry items loaded for it.
 */
package com.quavofen.ndconnect.activity;

import com.quavofen.ndconnect.provider.FileEntry;

import java.util.List;

public interface OnItemsLoadedListener {
	void onItemsLoaded(int callback, String dir, List<FileEntry> items);
}

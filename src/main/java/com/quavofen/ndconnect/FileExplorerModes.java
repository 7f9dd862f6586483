/*
 * Holds constants only. Each view mode is a single bit, so a mode can be OR-ed with
 * RESTRICTED_FLAG into one int; for example, snapshotMode is 4 | 16 = 20, a gallery view without
 * rename, zip, lock or unlock.
 */
package com.quavofen.ndconnect;

import android.os.Environment;

/**
 * Bits of the file browser's "fileExplorerMode" argument, and the phone folder it starts in.
 * The view modes are also the values saved under "file_explorer_mode". SELECT_MODE shows the
 * camera photos found by a search; LOCAL_ENTRY_MODE shows them as a gallery.
 */
public class FileExplorerModes {
	public static final int MODE_DEFAULT = 0;
	public static final int DEFAULT_MODE = MODE_DEFAULT;
	public static final int MODE_LIST = 1;
	public static final int MODE_ICONS = 2;
	public static final int MODE_GALLERY = 4;
	public static final int MODE_SEARCH = 8;
	/** Hides rename, zip, lock and unlock. */
	public static final int RESTRICTED_FLAG = 16;
	public static final int SELECT_MODE = MODE_SEARCH;
	public static final int LOCAL_ENTRY_MODE = MODE_GALLERY;
	public static final int snapshotMode = MODE_GALLERY | RESTRICTED_FLAG;

	/** The primary shared storage of the phone. */
	public static final String DEFAULT_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath();
}

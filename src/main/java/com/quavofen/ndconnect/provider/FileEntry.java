/*
 * A mutable record for the file browser and for transfers. Every field is public and keeps its
 * default until a caller fills it, so an absent value shows as 0 or null.
 */
package com.quavofen.ndconnect.provider;

import java.io.File;
import java.util.List;

/**
 * One row of a file browser: a partition or volume (type 1), a directory (type 2, remote paths end
 * in "/") or a file (type 3), on the phone or on a device. remotePath is the device's URL path for
 * a plain GET. modifiedTime is in milliseconds. children is filled when a folder is walked for a
 * transfer. data, mediaId and mediaType come from MediaStore rows.
 */
public class FileEntry {
	public int id;
	public int type;
	public String name;
	public String path;
	public String remotePath;
	public long size;
	public long modifiedTime;
	/**
	 * Stays null until a folder is walked, so check it before iterating.
	 */
	public List<FileEntry> children;
	public int downloadState;
	public File localFile;
	public String data;
	public long mediaId;
	public int mediaType;

	public FileEntry() {
	}
}

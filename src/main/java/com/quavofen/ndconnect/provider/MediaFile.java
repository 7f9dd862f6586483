/*
 * A plain public-field record; unset fields stay 0 or null until a caller fills them.
 */
package com.quavofen.ndconnect.provider;

/**
 * A photo or video to back up, or a file already in the device's backup folder: its MediaStore
 * id, name, path, size in bytes, type (3 for a file) and MIME type.
 */
public class MediaFile {
	public long id;
	public String name;
	public String path;
	public long size;
	public int type;
	public String contentType;
}
